/*
 * Runs EditConsultaReceita panels end to end against a local ReceitaFederal HTTP server, which the
 * panel reaches as its proxy because JBusiness.ini in the working directory is rewritten with that
 * server's port. Each test opens a panel the way the program shows it: execute() on the test
 * thread, then the modal dialog on the EDT. It then types and clicks by button label through the
 * event queue and checks the collected data, the dialog's visibility or the text of the modal
 * message. The tests share the server started once per class, the JBusiness.ini file and the
 * server's last-captcha value, which each test reads right after opening a panel. After each test
 * every window is disposed, so a leftover modal cannot block the next one.
 */
package com.quadelor.consulta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quadelor.Execucao;
import com.quadelor.consulta.ConsultaReceitaControl.ConsultaType;
import com.quadelor.exception.RequestException;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import receita.ReceitaFederal;

/**
 * Consultas pelo painel, contra o stand-in da Receita Federal (stubs/receita) usado como proxy.
 *
 */
public class EditConsultaReceitaTest {

	private static HttpServer receita;

	@BeforeClass
	public static void iniciaReceita() throws IOException {
		// Port 0 lets the system pick a free port; tests read it back through getAddress().
		receita = ReceitaFederal.iniciar(0);
	}

	@AfterClass
	public static void paraReceita() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		receita.stop(0);
	}

	@Before
	public void apontaProxy() throws IOException {
		// Rewritten before every test because some tests overwrite the file with another port or
		// extra settings.
		escreveIni(receita.getAddress().getPort());
	}

	@After
	public void fechaJanelas() throws Exception {
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	public void consultaCnpj() throws Exception {
		EditConsultaReceita painel = abre("11222333000181", ConsultaType.CNPJ);
		// clica only queues the typing, so the captcha text is read here on the test thread,
		// before any click reaches the server.
		clica(painel, ReceitaFederal.ultimoCaptcha(), "Consultar Receita");
		espera();
		assertEquals("EMPRESA MODELO COMÉRCIO LTDA", painel.getDados().get("NOME EMPRESARIAL").trim());
		assertFalse(painel.getDialog().isVisible());
	}

	@Test
	public void consultaCpf() throws Exception {
		EditConsultaReceita painel = abre("12345678909", ConsultaType.CPF);
		clica(painel, ReceitaFederal.ultimoCaptcha(), "Consultar Receita");
		espera();
		assertEquals("JOSÉ DA SILVA", painel.getDados().get("NOME").trim());
	}

	@Test
	public void captchaErradoOuEmBranco() throws Exception {
		EditConsultaReceita painel = abre("11222333000181", ConsultaType.CNPJ);
		String captcha = ReceitaFederal.ultimoCaptcha();
		// Kept to check by identity that a wrong captcha makes the panel show a new image object.
		Icon imagem = componente(painel, JLabel.class, null).getIcon();

		// "0" can never match, because captchas are six characters drawn from LETRAS, which has no
		// zero.
		clica(painel, "0", "Consultar Receita");
		assertEquals("Você digitou os caracteres fornecidos na imagem incorretamente.", fechaMensagem());
		// Called only after the message is closed: while a modal is open the click handler has not
		// returned, so waiting first would check the panel before the handler finishes.
		espera();
		assertNotEquals(captcha, ReceitaFederal.ultimoCaptcha());
		assertNotSame(imagem, componente(painel, JLabel.class, null).getIcon());
		assertNull(painel.getDados());

		clica(painel, "", "Consultar Receita");
		assertEquals("O código de validação não pode ficar em branco.", fechaMensagem());
	}

	@Test
	public void documentoForaDoCadastro() throws Exception {
		// This number is not in ReceitaFederal.CADASTRO, so the server answers with its "não
		// consta" page. The asserted text is the panel's own wording.
		EditConsultaReceita painel = abre("99888777000166", ConsultaType.CNPJ);
		clica(painel, ReceitaFederal.ultimoCaptcha(), "Consultar Receita");
		assertEquals("CNPJ não encontrado na Receita Federal.", fechaMensagem());
		espera();
		assertNull(painel.getDados());
	}

	@Test
	public void gerarCaptchaNovamente() throws Exception {
		EditConsultaReceita painel = abre("11222333000181", ConsultaType.CNPJ);
		String captcha = ReceitaFederal.ultimoCaptcha();
		// "ABC" is typed only to show that regenerating the captcha clears the field.
		clica(painel, "ABC", "Gerar Captcha Novamente");
		espera();
		assertNotEquals(captcha, ReceitaFederal.ultimoCaptcha());
		assertEquals("", componente(painel, JTextField.class, null).getText());

		// o site passa a responder sem o formulario: a pagina antiga nao pode continuar valendo
		HttpServer manutencao = ReceitaFederal.iniciar(0);
		escreveIni(manutencao.getAddress().getPort());
		painel = abre("11222333000181", ConsultaType.CNPJ);
		// The form handler is replaced after the panel has opened, so the refresh gets a page
		// without the form.
		manutencao.removeContext("/");
		manutencao.createContext("/", troca -> ReceitaFederal.html(troca, "Em manutenção"));
		clica(painel, "", "Gerar Captcha Novamente");
		assertTrue(fechaMensagem().startsWith("Impossível se comunicar com o site!"));
		manutencao.stop(0);
	}

	@Test
	public void cancelar() throws Exception {
		EditConsultaReceita painel = abre("11222333000181", ConsultaType.CNPJ);
		clica(painel, "", "Cancelar");
		espera();
		assertFalse(painel.getDialog().isVisible());
		assertNull(painel.getDados());
	}

	@Test
	public void siteInacessivel() throws Exception {
		int portaFechada;
		// Binding port 0 and closing the socket at once leaves a port with nothing listening, so
		// the proxy connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			portaFechada = socket.getLocalPort();
		}
		// With a limit of 2 the loop expects permiteAvanco to be false after the first failure and
		// true after the second.
		escreveIni(portaFechada, "CONSULTA_QUANT_ERRO_ABORTA=2");

		for (int erros = 1; erros <= 2; erros++) {
			// A new panel is built each round, yet getQuantErros is expected to reach 2, so the
			// count must outlive a single panel.
			EditConsultaReceita painel = new EditConsultaReceita("11444777000161", ConsultaType.CNPJ);
			String mensagem = falha(painel);
			assertTrue(mensagem.startsWith("Impossível se comunicar com o site!") && mensagem.endsWith("\nConexão recusada"));
			assertEquals(erros, painel.getQuantErros().intValue());
			assertEquals(erros == 2, painel.permiteAvanco());
		}
	}

	@Test
	public void configuracoesDoJBusinessIni() throws Exception {
		int porta = receita.getAddress().getPort();
		// ReceitaFederal answers 404 for any path it does not handle, so execute fails, and its
		// message is expected to name the configured path.
		escreveIni(porta, "URL_FORM=http://www.receita.fazenda.gov.br/outra/consulta.asp");
		assertTrue(falha(new EditConsultaReceita("11222333000181", ConsultaType.CNPJ)).contains("/outra/consulta.asp"));

		// "dez" is not a number; the error is expected to name the key that holds it.
		escreveIni(porta, "CONSULTA_TIME_OUT=dez");
		assertTrue(falha(new EditConsultaReceita("11222333000181", ConsultaType.CNPJ))
				.contains("Parâmetro inválido. (JBusiness.ini: CONSULTA_TIME_OUT)"));
	}

	// JBusiness.ini na pasta de execucao, com o proxy na porta informada
	private static void escreveIni(int porta, String... linhas) throws IOException {
		String proxy = "PROXY_SERVIDOR=localhost\nPROXY_PORTA=" + porta + "\nPROXY_USUARIO=teste\nPROXY_SENHA=teste\n";
		// ISO-8859-1 is the encoding that Properties.load(InputStream) reads, which is how
		// Execucao.carregaPropriedades loads the file.
		Files.write(Paths.get(Execucao.getPathExecucao(), "JBusiness.ini"),
				(proxy + String.join("\n", linhas)).getBytes("ISO-8859-1"));
	}

	/**
	 * Returns the RequestException message. fail throws when execute succeeds, so the final return
	 * null is never reached.
	 */
	private static String falha(EditConsultaReceita painel) {
		try {
			painel.execute();
		} catch (RequestException e) {
			return e.getMessage();
		}
		fail("execute() deveria falhar");
		return null;
	}

	// Executa o painel e exibe a janela como o main, sem bloquear o teste
	private static EditConsultaReceita abre(String documento, ConsultaType tipo) throws RequestException {
		// execute runs on the test thread, so its RequestException reaches the caller. Only
		// setVisible is queued, because a modal dialog blocks until it is closed.
		EditConsultaReceita painel = new EditConsultaReceita(documento, tipo);
		painel.execute();
		SwingUtilities.invokeLater(() -> painel.getDialog().setVisible(true));
		return painel;
	}

	// Digita o texto e clica no botao pelo EDT, sem esperar: as mensagens sao modais
	private static void clica(EditConsultaReceita painel, String texto, String botao) {
		// invokeLater, not invokeAndWait, because the click may open a modal message that would
		// block the test thread.
		SwingUtilities.invokeLater(() -> {
			componente(painel, JTextField.class, null).setText(texto);
			componente(painel, JButton.class, botao).doClick();
		});
	}

	// Espera o EDT terminar o que ja recebeu
	private static void espera() throws Exception {
		// The empty task runs only after every event queued before it.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	// Espera a mensagem modal, fecha e devolve o texto
	private static String fechaMensagem() throws Exception {
		// Polls 200 times at 50 ms, about 10 seconds, before failing.
		for (int tentativa = 0; tentativa < 200; tentativa++) {
			for (Window janela : Window.getWindows()) {
				// The instance check also matches com.quadelor.jbusiness.gui.JOptionPane, which
				// extends the Swing class.
				JOptionPane mensagem = janela.isShowing() && janela instanceof JDialog
						? componente(((JDialog) janela).getContentPane(), JOptionPane.class, null) : null;
				if (mensagem != null) {
					// Hiding the dialog ends its modal loop, so the click handler that showed it
					// can continue.
					SwingUtilities.invokeAndWait(() -> janela.setVisible(false));
					// getMessage returns Object, so it is converted to a string.
					return String.valueOf(mensagem.getMessage());
				}
			}
			Thread.sleep(50);
		}
		fail("nenhuma mensagem exibida");
		return null;
	}

	/**
	 * Depth-first search that returns the first match in component order. A non-null texto casts
	 * the match to AbstractButton, so it is only used with button types.
	 */
	private static <T extends Component> T componente(Container pai, Class<T> tipo, String texto) {
		for (Component filho : pai.getComponents()) {
			if (tipo.isInstance(filho) && (texto == null || texto.equals(((AbstractButton) filho).getText())))
				return tipo.cast(filho);
			T achado = filho instanceof Container ? componente((Container) filho, tipo, texto) : null;
			if (achado != null)
				return achado;
		}
		return null;
	}
}
