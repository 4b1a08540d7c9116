/*
 * Command that holds a path and a duration, both fixed at construction, and passes them together
 * to the recorder's startAt when run.
 */
package audiorec.com.audiorecengine.commands;

public class SetOutputFileCommand extends Command {
    private String path;
    private long duration;

    public SetOutputFileCommand(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    @Override
    public void run() {
        this.recorder.startAt(path, duration);
    }
}
