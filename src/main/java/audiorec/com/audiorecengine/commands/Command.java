/*
 * Base recorder command: setRecorder must come before run. Here run does nothing, and each
 * subclass overrides it with one recorder call.
 */
package audiorec.com.audiorecengine.commands;

import audiorec.com.audioreccommons.settings.Action;
import audiorec.com.audiorecengine.businessDelegateModel.recorder.BaseRecorder;

public class Command implements Action {

    /**
     * Set through setRecorder; the subclasses dereference it in run without a null check.
     */
    protected BaseRecorder recorder;

    public Command() {
    }

    public void setRecorder(BaseRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
    }

}
