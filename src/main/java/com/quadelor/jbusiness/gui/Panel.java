package com.quadelor.jbusiness.gui;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Painel base das telas do JBusiness, exibido em uma janela modal.
 *
 */
public class Panel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JDialog dialog = null;

	// Janela modal que exibe o painel, criada na primeira chamada
	public JDialog getDialog() {
		if (dialog == null) {
			// The title is read from getName() only here, so set the name before the first call.
			// The dialog is modal, so setVisible(true) blocks until it closes.
			dialog = new JDialog((Frame) null, getName(), true);
			dialog.setContentPane(this);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
		}
		return dialog;
	}
}
