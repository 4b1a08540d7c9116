/*
 * Command that holds a path, fixed at construction, and passes it to the recorder's start when
 * run.
 */
package audiorec.com.audiorecengine.commands;

public class SetPathCommand extends Command {
    private String path;

    public SetPathCommand(String path) {
        this.path = path;
    }

    @Override
    public void run() {
        this.recorder.start(path);
    }
}
