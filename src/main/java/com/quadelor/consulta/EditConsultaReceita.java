/*
 * Shows a Swing panel where the user solves a captcha to run a CPF or CNPJ lookup through
 * ConsultaReceitaControl. The constructors only build the control. execute must run next, because
 * it fetches the first captcha image before the components and actions are built. consultarReceita
 * sends the typed text and asks for a new captcha when the reply is empty or rejected. Otherwise
 * it stores the result map and closes the dialog. The control's error counters decide
 * permiteAvanco and whether an I/O failure closes the panel.
 */
package com.quadelor.consulta;

import com.quadelor.exception.RequestException;
import com.quadelor.jbusiness.gui.JOptionPane;
import com.quadelor.jbusiness.gui.Panel;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EditConsultaReceita extends Panel {

	private JLabel jLabelImage;
	private JTextField textoCaptcha;
	private JButton buttonGerarCaptchaNovamente;
	private JButton buttonConsultar;
	private JButton buttonCancelar;
	private String valor;
	/**
	 * Stays null until consultarReceita reaches the end of its try block, so getDados returns null
	 * after a cancel or a failure.
	 */
	private Map<String, String> dados = null;
	private ConsultaReceitaControl consultaControl;

	public EditConsultaReceita(String valor, ConsultaReceitaControl.ConsultaType consultaType) {
		init(valor, consultaType, false);
	}

	public EditConsultaReceita(String valor, ConsultaReceitaControl.ConsultaType consultaType,boolean debug) {
		init(valor, consultaType, debug);
	}

	/**
	 * Both constructors use this method. The debug flag goes to the control, which later decides
	 * whether consultarReceita prints trace lines.
	 */
	private void init(String valor, ConsultaReceitaControl.ConsultaType consultaType,boolean debug) {
		this.valor = valor;
		consultaControl = new ConsultaReceitaControl(consultaType, debug, valor);
	}

	// Executa a consulta inicial e monta os componentes e as acoes da tela
	public void execute() throws RequestException {
		// This must come first because initComponents builds its image icon from the captcha that
		// this call fetches.
		consultaControl.execute();
		initComponents();
		initAcoes();
	}

	public static String getVersao() {
		return "2.3.5";
	}

	public void initComponents() {
		setName(consultaControl.getConsultaType().getTitulo());// Titulo da janela
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout(5, 5));

		ImageIcon imageIcon = new ImageIcon(consultaControl.getImageCaptcha());
		jLabelImage = new JLabel(imageIcon);
		add(jLabelImage, BorderLayout.NORTH);

		textoCaptcha = new JTextField();
		add(textoCaptcha, BorderLayout.CENTER);
		
		// The buttons are created empty. initAcoes gives each one its Action, so it must run after
		// this method or setAction would hit null fields.
		buttonGerarCaptchaNovamente = new JButton();
		add(buttonGerarCaptchaNovamente, BorderLayout.EAST);

		JPanel jPanelBotoes = new JPanel();
		jPanelBotoes.setLayout(new FlowLayout());
		buttonConsultar = new JButton();
		jPanelBotoes.add(buttonConsultar);
		buttonCancelar = new JButton();
		jPanelBotoes.add(buttonCancelar);
		add(jPanelBotoes, BorderLayout.SOUTH);

		
	}

	protected void initAcoes() {
		// Este metodo deve ser chamado
		Acoes.setupAcao(this);

		// Obter as acoes declaradas com a anotacao @ActionExtension
		Action actionCaptcha = Acoes.getAction(this, "actionGerarCaptchaNovamente");
		Action actionConsultar = Acoes.getAction(this, "actionConsultarReceita");
		Action actionCancelar = Acoes.getAction(this, "actionCancelar");

		// Associar acoes aos botoes no panel
		buttonGerarCaptchaNovamente.setAction(actionCaptcha);
		buttonConsultar.setAction(actionConsultar);
		buttonCancelar.setAction(actionCancelar);
	}

	public Integer getQuantErros(){
		return consultaControl.getQuantErroConsulta();
	}
	
	/**
	 * Both counters must be present, or the result is false. With 3 errors and a limit of 3 the
	 * result is true, and with 2 errors it is false.
	 */
	public boolean permiteAvanco(){
		if(consultaControl.getQuantErroConsulta()==null || consultaControl.getQuantVezesAborta() == null)
			return false;
		else if(consultaControl.getQuantErroConsulta().intValue()>=consultaControl.getQuantVezesAborta().intValue())
			return true;
		        else return false;
		  
	}
	
	@ActionExtension
	public void gerarCaptchaNovamente() {

		try {
			// If reInit fails, the message is shown and the old image and typed text stay as they
			// are.
			consultaControl.reInit();
		} catch (RequestException e) {
			JOptionPane.showMessageDialog(this,e.getMessage());
			return;
		}
	
		ImageIcon imageIcon = new ImageIcon(consultaControl.getImageCaptcha());
		jLabelImage.setIcon(imageIcon);
		// Clears the previous answer so it is not sent again with the new image.
		textoCaptcha.setText("");
		textoCaptcha.requestFocusInWindow();
	}
	
	
	@ActionExtension
	public void consultarReceita() throws IOException {

		// Blank input is rejected here, before any request is sent.
		if (textoCaptcha.getText() == null || textoCaptcha.getText().isEmpty()) {
			JOptionPane.showMessageDialog(this, "O código de validação não pode ficar em branco.");
			textoCaptcha.requestFocusInWindow();
			return;
		}

		try {

			if(consultaControl.getDebug())
				System.out.println("Método: consultarReceita(antes executaRequisicao)\nvalor: "+valor+"\ntextoCaptcha: "+textoCaptcha.getText());
			
			consultaControl.executaRequisicao(valor, textoCaptcha.getText());     
			
			StringBuffer sb = consultaControl.getConteudo(); 
			
			if(consultaControl.getDebug())
				System.out.println("Método: consultarReceita(depois executaRequisicao)\nvalor: "+valor+"\ntextoCaptcha: "+textoCaptcha.getText());
			
			// An empty reply, or one equal to CAPTCHA_INVALIDO, counts as a wrong answer. The user
			// is told, a new captcha is fetched and the panel stays open.
			if (sb == null || sb.length() == 0 || consultaControl.getConteudo().toString().equals(ConsultaReceitaControl.CAPTCHA_INVALIDO)) {

				JOptionPane.showMessageDialog(this, "Você digitou os caracteres fornecidos na imagem incorretamente.");
				gerarCaptchaNovamente();
				return;
			}

			// An INVALIDO reply only shows the control's message. The code then still reads the
			// map and closes the dialog.
			if (consultaControl.getConteudo().toString().equals(ConsultaReceitaControl.INVALIDO)) 
				JOptionPane.showMessageDialog(this, consultaControl.getMsgErroInvalido());
			
			dados = consultaControl.getConteudoMap();
			
			getDialog().dispose();
			
		} catch (IOException e) {

			JOptionPane.showMessageDialog(this, "Erro ao efetuar a consulta! " + e.getMessage());
			
			// Closes the panel once the error count reaches the abort limit, for example 3 errors
			// against a limit of 3. Below that limit the user may retry.
			if(getQuantErros().intValue()>=consultaControl.getQuantVezesAborta().intValue())
				cancelar();
		}
	}

	@ActionExtension
	public void cancelar() {
		getDialog().dispose();
	}

	public Map<String, String> getDados() {
		return dados;
	}

	// Teste
	public static void main(String[] args) {
		// Informe CPF ou CNPJ
		String cpfCnpj = "11222333000181";
		if (args.length > 0)
			cpfCnpj = args[0];

		// The type is chosen by length alone: 11 characters means CPF, 14 means CNPJ, and any
		// other length shows a message and stops.
		ConsultaReceitaControl.ConsultaType consultaType;
		// =====================================================================================================
		// Verifica se é pessoa Fisica ou Juridica, ou se o doc
		// não é correto(pessoa fisica tem 11 caracteres ou
		// pessoa juridica com 14 caracteres), exibe mensagem.
		if (cpfCnpj.length() == 11) {
			consultaType = ConsultaReceitaControl.ConsultaType.CPF;
		} else if (cpfCnpj.length() != 14) {
			JOptionPane.showMessageDialog(null, "Documento deve ter 11 digitos para CPF ou 14 digitos para CNPJ!");
			return;
		} else {
			consultaType = ConsultaReceitaControl.ConsultaType.CNPJ;
		}
		// =====================================================================================================

		EditConsultaReceita editConsulta = new EditConsultaReceita(cpfCnpj, consultaType);

		try {

			editConsulta.execute();
			editConsulta.getDialog().setVisible(true);
			// Prints the stored map, or null when the dialog closed without a result.
			System.out.println(editConsulta.getDados());

		} catch (RequestException e) {
			e.printStackTrace();
		}
	}
}
