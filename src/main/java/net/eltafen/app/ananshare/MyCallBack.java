/*
 * A single-method callback that receives an upload's reply text or its error message.
 */
package net.eltafen.app.ananshare;

public interface MyCallBack {
		void execute(String response);
}
