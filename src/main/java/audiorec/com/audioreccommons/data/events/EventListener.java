/*
 * Callback that receives each Event, whatever its subclass.
 */
package audiorec.com.audioreccommons.data.events;

public interface EventListener {

    void onEvent(Event event);

}
