package com.quadelor.swing;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Cria as acoes dos metodos anotados com @ActionExtension.
 *
 */
public class Acoes {

	// Para cada metodo @ActionExtension cria a acao "action" + Nome do metodo,
	// com o nome do metodo em palavras como texto, no ActionMap do componente
	public static void setupAcao(final JComponent componente) {
		// getMethods returns only public methods, inherited ones included, so a non-public
		// annotated method never becomes an action.
		for (final Method metodo : componente.getClass().getMethods()) {
			if (!metodo.isAnnotationPresent(ActionExtension.class))
				continue;

			// Example: method consultarReceita gives key "actionConsultarReceita" and button text
			// "Consultar Receita".
			String nome = Character.toUpperCase(metodo.getName().charAt(0)) + metodo.getName().substring(1);
			String texto = nome.replaceAll("(?<=.)(\\p{Lu})", " $1");

			componente.getActionMap().put("action" + nome, new AbstractAction(texto) {

				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					try {
						metodo.invoke(componente);
					} catch (ReflectiveOperationException ex) {
						// Exceptions thrown by the method itself arrive wrapped in
						// InvocationTargetException and are rethrown unchecked on the event
						// thread.
						throw new RuntimeException(ex);
					}
				}
			});
		}
	}

	public static Action getAction(JComponent componente, String nome) {
		return componente.getActionMap().get(nome);
	}
}
