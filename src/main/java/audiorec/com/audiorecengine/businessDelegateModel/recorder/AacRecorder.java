/*
 * Labels an AAC recording; all other behaviour is inherited from BaseRecorder. describe is static
 * so a label can be built from a channel setting without a recorder: "48 kbps AAC " followed by
 * the channel setting's string form.
 */
package audiorec.com.audiorecengine.businessDelegateModel.recorder;

import audiorec.com.audioreccommons.data.prefs.ChannelConfigSetting;
import audiorec.com.audiorecengine.businessDelegateModel.RecorderDelegate;
import audiorec.com.audioreccommons.data.RecordingConfig;

public class AacRecorder extends BaseRecorder
{
	public AacRecorder(RecorderDelegate delegate, RecordingConfig recordingData)
	{
		super(delegate, recordingData);
	}
	
    @Override
    public String toString()
    {
        ChannelConfigSetting channel = this.recordingData.getChannelConfig();

        return describe(channel);
    }

    public static String describe(ChannelConfigSetting channel)
    {
        return "48 kbps AAC " + channel;
    }
}
