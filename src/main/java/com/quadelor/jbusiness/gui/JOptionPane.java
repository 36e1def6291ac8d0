package com.quadelor.jbusiness.gui;

/**
 * Caixas de mensagem do JBusiness.
 *
 */
public class JOptionPane extends javax.swing.JOptionPane {

	/**
	 * Fixed id, so serialized instances survive recompiling this class.
	 */
	private static final long serialVersionUID = 1L;

}
