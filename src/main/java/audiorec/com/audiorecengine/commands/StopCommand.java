/*
 * Command whose run forwards to the stop method of the assigned recorder.
 */
package audiorec.com.audiorecengine.commands;

public class StopCommand extends Command {

    @Override
    public void run() {
        recorder.stop();
    }

}
