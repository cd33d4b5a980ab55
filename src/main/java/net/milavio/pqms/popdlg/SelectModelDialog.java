/*
 * Holds only the callback that hands back the chosen model's row map.
 */
package net.milavio.pqms.popdlg;

import java.util.HashMap;

/**
 * The model choice, handed to whoever shows the chooser.
 */
public class SelectModelDialog {

	public interface onSelectModel {
		void selectModel(HashMap<String, String> selRow);
	}
}
