/*
 * Labels an AMR recording; all other behaviour is inherited from BaseRecorder. describe is static
 * so a label can be built from a channel setting without a recorder: "4.75 - 12.2 kbps AMR "
 * followed by the channel setting's string form.
 */
package audiorec.com.audiorecengine.businessDelegateModel.recorder;

import audiorec.com.audioreccommons.data.prefs.ChannelConfigSetting;
import audiorec.com.audiorecengine.businessDelegateModel.RecorderDelegate;
import audiorec.com.audioreccommons.data.RecordingConfig;

public class AmrRecorder extends BaseRecorder
{
	public AmrRecorder(RecorderDelegate delegate, RecordingConfig recordingData)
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
        return "4.75 - 12.2 kbps AMR " + channel;
    }
}
