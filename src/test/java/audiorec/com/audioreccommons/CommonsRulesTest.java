package audiorec.com.audioreccommons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.settings.Prefs;
import audiorec.com.audioreccommons.util.RecordingUtils;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommonsRulesTest {

    @Before
    public void setUp() {
        AppContext.appContext = RuntimeEnvironment.getApplication();
    }

    /** The dB text the gain dialog stores becomes PCMRecorder's amplitude factor; 0 dB must be exactly 1. */
    @Test
    @Config(qualifiers = "de")
    public void storedGainBecomesAmplitudeFactor() {
        String key = AppContext.appContext.getString(R.string.gain_key);
        assertEquals(1.0, RecordingUtils.getGainFactor(AppContext.appContext), 0.0);
        Prefs.getInstance().putString(key, "20,0");
        assertEquals(10.0, RecordingUtils.getGainFactor(AppContext.appContext), 1e-9);
        Prefs.getInstance().putString(key, "-6,0");
        assertEquals(0.501, RecordingUtils.getGainFactor(AppContext.appContext), 1e-3);
    }

    /** Appending continues after the audio data already in the file, not after its 44-byte header. */
    @Test
    public void appendStartsAfterExistingAudioData() throws Exception {
        File wav = new File(AppContext.appContext.getFilesDir(), "a.wav");
        assertEquals(0, RecordingUtils.getAudioDataSize(wav));
        FileOutputStream out = new FileOutputStream(wav);
        out.write(new byte[44 + 1000]);
        out.close();
        assertEquals(1000, RecordingUtils.getAudioDataSize(wav));
    }
}
