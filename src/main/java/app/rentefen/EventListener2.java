package app.rentefen;

/**
 * 
 * Event listener for NUSP control
 *
 */
public interface EventListener2 {
	/**
	 * action is a numeric event code picked by the controller; data is often null.
	 */
	public void onEvent(int action, Object data);
}
