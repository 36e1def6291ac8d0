/*
 * Drives a headless HtmlUnit browser through a public registry lookup form for a CNPJ or CPF
 * number. execute loads settings from a classpath properties file and optional INI files, then
 * installs a connection hook that copies each response body into conteudo or conteudoErro. It then
 * loads the form page and the captcha image. The caller shows getImageCaptcha and then calls
 * executaRequisicao with the document and captcha text, which fills and submits the form and marks
 * captcha or invalid-document errors. getConteudoMap finally parses the captured page with the
 * configured regexes. Error counters live in a static Consulta shared by every instance and are
 * reset only when the document number changes.
 */
package com.quadelor.consulta;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.DefaultCredentialsProvider;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.HttpWebConnection;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebResponseData;
import com.gargoylesoftware.htmlunit.html.FrameWindow;
import com.gargoylesoftware.htmlunit.html.HtmlButton;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.quadelor.Execucao;
import com.quadelor.exception.RequestException;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ConsultaReceitaControl {
	/**
	 * Markers that processaResposta writes into conteudo in place of the page body when a
	 * configured error text is found.
	 */
	public static final String CAPTCHA_INVALIDO = "CAPTCHA_INVALIDO";
	public static final String INVALIDO = "INVALIDO";
	/**
	 * Key used when the key regex finds nothing, so all such items overwrite one another in the
	 * result map.
	 */
	public static final String SEM_CHAVE = "SEM_CHAVE";

	/**
	 * Each constant names the properties file that loadPropriedades reads from /resource/ on the
	 * classpath.
	 */
	public enum ConsultaType {
		CNPJ("Consulta CNPJ", "cnpj.properties"), CPF("Consulta CPF", "cpf.properties");

		private String titulo;
		private String arquivo;

		private ConsultaType(String titulo, String arquivo) {
			this.titulo = titulo;
			this.arquivo = arquivo;
		}

		public String getTitulo() {
			return titulo;
		}

		public String getArquivo() {
			return arquivo;
		}
	}

	/**
	 * Holds the joined body of the last comprovante page, or one of the error markers after
	 * processaResposta.
	 */
	private StringBuffer conteudo = null;
	private Hashtable<String, String> cookies = new Hashtable<String, String>();
	private Properties properties = new Properties();
	private ConsultaType consultaType;
	private Image image = null;
	/**
	 * Replaced in execute by a proxy-aware client when the full proxy settings are present.
	 */
	private WebClient webClient = new WebClient(BrowserVersion.getDefault());
	/**
	 * pageFrame is the page that holds the query form: the last frame's page, or the top page
	 * itself when it has no frames but has the CNPJ form.
	 */
	private HtmlPage page = null, pageFrame = null;
	private final String nomeFormCNPJ = "frmConsulta";
	private final String nomeFormCPF = "frmConsultaPublica";
	private boolean debug = false;
	/**
	 * Defaults to 3 and is overridden by CONSULTA_QUANT_ERRO_ABORTA only when that value is
	 * positive.
	 */
	private int quantVezesAborta = 3;
	/**
	 * 0 means not yet set; the connection hook sets 1 on a socket timeout, and the failure paths
	 * set 9 only while it is still 0, so the first cause recorded wins.
	 */
	private int statusConsulta = 0;

	// propriedades
	private String servidorProxy;
	private int portaProxy;
	private String usuarioProxy;
	private String pwdProxy;
	/**
	 * Milliseconds; while null, the client keeps its default timeout.
	 */
	private Integer consultaTimeOut;
	private String urlForm;
	private String urlCaptcha;
	private String regex;
	private String regexKey;
	private String regexValor;
	private String erroCaptcha;
	/**
	 * Body of the most recent response that was not recognised as the comprovante page.
	 */
	private StringBuffer conteudoErro;
	private String erroInvalido;
	private String msgErroInvalido;

	// contadores de erros da consulta do documento atual
	private static Consulta consulta = null;

	public void setStatusConsulta(int status) {
		this.statusConsulta = status;
	}

	public int getStatusConsulta() {
		return this.statusConsulta;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return this.debug;
	}

	public Integer getQuantVezesAborta() {
		return quantVezesAborta;
	}

	/**
	 * Sum of site and captcha errors; 0 before any instance has been constructed.
	 */
	public Integer getQuantErroConsulta() {
		if (consulta == null)
			return 0;
		return consulta.quantConsultaSite + consulta.quantConsultaCaptcha;
	}

	// 's' - erro site
	// 'i' - erro captcha
	public void setQuantErroConsulta(char c) {
		if (c == 's') {
			consulta.quantConsultaSite++;
		} else if (c == 'i') {
			consulta.quantConsultaCaptcha++;
		}
	}

	/**
	 * Counters are kept when nrDoc equals the stored document and reset otherwise; for example,
	 * two instances for "123" share one count, and a following one for "456" starts again at zero.
	 */
	public ConsultaReceitaControl(ConsultaType consultaType, boolean debug, String nrDoc) {
		this.consultaType = consultaType;
		setDebug(debug);
		// verifica se os dados estao arquivados para com o documento informado
		if (consulta == null || !consulta.nrDoc.equals(nrDoc)) {
			consulta = new Consulta(nrDoc);
		}
	}

	/**
	 * Order matters: settings must load before the client is configured, and the form page must
	 * load before the captcha, because a failure on the form skips the image.
	 */
	public void execute() throws RequestException {
		try {
			if (this.debug)
				System.out.println("ConsultaReceitaControl(loadPropriedades-INICIO)");
			loadPropriedades();
			if (this.debug)
				System.out.println("ConsultaReceitaControl(loadPropriedades-FIM)");

			if (properties == null)
				return;

			cookies.clear();

			// The proxy client is used only with a non-empty server, a positive port, a non-empty
			// user and a non-null password; otherwise the default client stays.
			if (this.servidorProxy != null && !this.servidorProxy.isEmpty() && this.portaProxy > 0
					&& this.usuarioProxy != null && !this.usuarioProxy.isEmpty() && this.pwdProxy != null) {
				webClient = new WebClient(BrowserVersion.getDefault(), servidorProxy, portaProxy);
				DefaultCredentialsProvider credentialsProvider = (DefaultCredentialsProvider) webClient
						.getCredentialsProvider();
				credentialsProvider.addCredentials(usuarioProxy, pwdProxy);
			}

			if (consultaTimeOut != null) {
				webClient.setTimeout(consultaTimeOut);
			}

			// Every request the client makes passes through here, including frames, scripts and
			// the captcha image. Only a 200 text/html response whose URL contains Comprovante.asp
			// fills conteudo; every other response overwrites conteudoErro.
			webClient.setWebConnection(new HttpWebConnection(webClient) {

				public WebResponse getResponse(WebRequest request) throws IOException {
					if (getDebug())
						System.out.println("WebRequest: " + request.getUrl());

					WebResponse response = null;
					try {
						response = super.getResponse(request);
						if (getDebug())
							System.out.println("WebResponse: " + response.getStatusCode());

						if (response.getStatusCode() != 200) {
							setConteudoErro(response.getContentAsStream());
						} else {
							if ((request.getUrl() != null && request.getUrl().toString().contains("Comprovante.asp"))
									&& response.getContentType().contains("text/html")) {
								setConteudo(response.getContentAsStream());
							} else {
								setConteudoErro(response.getContentAsStream());
							}
						}
					} catch (Exception e) {
						System.out.println("ERRO(getResponse) mensagem: " + e.getMessage());

						// A read timeout becomes a synthetic 408 response with an empty body and
						// status 1 instead of an exception; other errors are rethrown as
						// IOException.
						if (e instanceof SocketTimeoutException) {
							setStatusConsulta(1);
							// mensagem de time out criada e definida no WebResponse
							response = new WebResponse(
									new WebResponseData("".getBytes(), 408, "Read time out", new ArrayList<>()),
									request, 1000);
						} else {
							throw (e instanceof IOException) ? (IOException) e : new IOException(e);
						}
					}
					return response;
				}
			});

			init(this.urlForm, false);
			init(this.urlCaptcha, true);

		} catch (Exception e) {

			// The user-facing message is the fixed network text followed by the cause's message.
			if (getStatusConsulta() == 0) {
				// caso o status ainda não tenha sido definido
				setStatusConsulta(9);
			}

			String mensagem = getMensagemErroRequest();
			mensagem += ("\n" + e.getMessage());
			throw new RequestException(mensagem);
		}
	}

	private void init(String strUrl, boolean isImg) throws Exception {
		try {
			// Script errors on the page are ignored so that a faulty script does not stop the form
			// from loading.
			webClient.setThrowExceptionOnScriptError(false);
			WebRequest request = new WebRequest(new URL(strUrl));
			request.setHttpMethod(HttpMethod.GET);

			if (!isImg) {
				page = webClient.getPage(request);
				List<FrameWindow> frames = page.getFrames();
				pageFrame = null;

				// Only the last frame is kept when there are several.
				for (FrameWindow frameWindow : frames) {
					pageFrame = (HtmlPage) frameWindow.getEnclosedPage();
				}

				// The frameless fallback checks only the CNPJ form name, so a frameless CPF page
				// leaves pageFrame null and fails.
				if (pageFrame == null && page.getFormByName(nomeFormCNPJ) != null)
					pageFrame = page;

				if (pageFrame == null) {

					if (getStatusConsulta() == 0) {
						// caso o status ainda não tenha sido definido
						setStatusConsulta(9);
					}

					throw new IOException("Não foi possível abrir a página de consulta.");
				}
			} else {
				// ImageIO.read returns null when no reader accepts the bytes, so image can be null
				// without any error.
				image = ImageIO.read(webClient.getPage(request).getWebResponse().getContentAsStream());
			}
		} catch (Exception e) {
			String errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
			// The failure is counted as a captcha error for the image load and as a site error for
			// the form load.
			setQuantErroConsulta(isImg ? 'i' : 's');
			if (errorMessage != null) {
				String mensagem = null;
				// "refused" and "Read time out" are turned into short messages; any other text is
				// passed through unchanged.
				if (errorMessage.contains("refused"))
					mensagem = "Conexão recusada";
				else {
					if (errorMessage.contains("Read time out")) {
						mensagem = "Tempo excedido";
					} else {
						mensagem = errorMessage;
					}
				}

				if (getStatusConsulta() == 0) {
					// caso o status ainda não tenha sido definido
					setStatusConsulta(9);
				}

				throw new IOException(mensagem);
			}
		}
	}

	/**
	 * Fetches a new form and captcha with the client and settings from execute; unlike execute,
	 * the cause's message is dropped.
	 */
	public void reInit() throws RequestException {
		try {
			cookies.clear();
			init(this.urlForm, false);
			init(this.urlCaptcha, true);
		} catch (Exception e) {
			String mensagem = getMensagemErroRequest();
			throw new RequestException(mensagem);
		}
	}

	public Image getImageCaptcha() {
		return image;
	}

	/**
	 * Requires a successful execute or reInit, because pageFrame comes from init; without it, the
	 * call fails with the site-not-accessible message.
	 */
	public void executaRequisicao(String documento, String textoCaptcha) throws IOException {
		String nomeForm = nomeFormCNPJ;
		if (ConsultaType.CPF.equals(this.consultaType))
			nomeForm = nomeFormCPF;
		if (this.debug)
			System.out.println("Método: executaRequisicao(inicio)\nnomeFormulario: " + nomeForm);

		HtmlForm formulario = (pageFrame != null) ? pageFrame.getFormByName(nomeForm) : null;
		if (this.debug)
			System.out.println("Método: executaRequisicao(formulario)\nFormulario como texto: "
					+ (formulario != null ? formulario.asText() : null));

		if (formulario == null) {
			throw new IOException("Site não acessível, cancele e tente novamente.");
		}

		if (ConsultaType.CNPJ.equals(this.consultaType)) {
			final String host = properties.getProperty("REQUEST_HOST");
			final String path = properties.getProperty("REQUEST_PATH");
			final String pagina = properties.getProperty("REQUEST_PAGE");
			formulario.setActionAttribute("http://www." + host + path + pagina);
			formulario.getInputByName("cnpj").setValueAttribute(documento);

		} else if (ConsultaType.CPF.equals(this.consultaType)) {
			formulario.getInputByName("txtCPF").setValueAttribute(documento);
		}

		// Both query types use this captcha field name.
		formulario.getInputByName("txtTexto_captcha_serpro_gov_br").setValueAttribute(textoCaptcha);

		String submit = "submit1";
		if (ConsultaType.CPF.equals(this.consultaType))
			submit = "Enviar";

		HtmlPage newPage = null;
		try {
			// CPF clicks the form's existing Enviar input; CNPJ appends a new submit-type button
			// to the form and clicks that.
			if (ConsultaType.CPF.equals(this.consultaType)) {
				// simula click botão CPF
				newPage = formulario.getInputByName(submit).click();
			} else {
				// simula click botão CNPJ
				HtmlButton submitButton = (HtmlButton) pageFrame.createElement("button");
				submitButton.setAttribute("type", "submit");
				formulario.appendChild(submitButton);

				if (this.debug)
					System.out.println("Método: executaRequisicao(Click botão Submit(INICIO))");
				newPage = submitButton.click();
				if (this.debug)
					System.out.println("Método: executaRequisicao(Click botão Submit(FIM))");
			}
		} catch (Exception e) {
			// Any failure while submitting is counted as a captcha error.
			setQuantErroConsulta('i');
			throw new IOException(e.getMessage());
		}

		// Without the comprovante heading, only the buffers already captured by the hook are
		// checked; with it, the page body is read again into conteudo first.
		if (newPage == null || newPage.asText() == null
				|| !newPage.asText().contains("COMPROVANTE DE INSCRIÇÃO E DE SITUAÇÃO CADASTRAL")) {
			processaResposta();
		} else {
			processaResposta(newPage);
		}
	}

	/**
	 * Lines are joined without separators using the default charset, so line breaks disappear from
	 * the text the regexes see.
	 */
	private void setConteudo(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		conteudo = new StringBuffer();
		while ((line = br.readLine()) != null) {
			conteudo.append(line);
		}
	}

	private void setConteudoErro(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		conteudoErro = new StringBuffer();
		while ((line = br.readLine()) != null) {
			conteudoErro.append(line);
		}
	}

	private void processaResposta(HtmlPage subm) throws IOException {
		InputStream is = subm.getWebResponse().getContentAsStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		conteudo = new StringBuffer();
		while ((line = br.readLine()) != null) {
			conteudo.append(line);
		}
		processaResposta();
	}

	/**
	 * conteudoErro is checked together with conteudo and may still hold an earlier response. The
	 * captcha error takes precedence over the invalid-document error, and conteudo stays unchanged
	 * when neither is found.
	 */
	private void processaResposta() {
		StringBuffer sb = new StringBuffer();
		if (conteudoErro != null && conteudoErro.length() > 0)
			sb.append(conteudoErro.toString());
		if (conteudo != null && conteudo.length() > 0)
			sb.append(conteudo.toString());

		if (sb == null || sb.length() == 0)
			return;

		if (sb.toString().contains(erroCaptcha)) {
			conteudo = new StringBuffer();
			conteudo.append(CAPTCHA_INVALIDO);
		} else {
			if (sb.toString().contains(erroInvalido)) {
				conteudo = new StringBuffer();
				conteudo.append(INVALIDO);
			}
		}
	}

	public StringBuffer getConteudo() {
		return conteudo;
	}

	/**
	 * Returns null both when there is no content and when nothing matched, never an empty map.
	 */
	public Map<String, String> getConteudoMap() {
		Map<String, String> mapDados = processaRegex(regex, regexKey, regexValor, getConteudo());
		if (mapDados != null && mapDados.size() > 0)
			return mapDados;

		return null;
	}

	private Map<String, String> processaRegex(String regexItem, String regexKey, String regexValor,
			StringBuffer conteudo) {
		if (conteudo == null || conteudo.length() == 0)
			return null;

		// For example, "<td>\n  A\n</td>  <td>" first becomes "<td>\n  A\n</td><td>" and then
		// "<td> A </td><td>".
		String texto = conteudo.toString().replaceAll(">\\s+<", "><").replaceAll("\\s+", " ");
		Map<String, String> map = new HashMap<String, String>();
		String item, key, valor;

		Pattern pattern = Pattern.compile(regexItem);
		Matcher matcher = pattern.matcher(texto);

		while (matcher.find()) {
			item = matcher.group(0);
			key = processaKey(regexKey, item);
			// The key text is removed from the item before value extraction so that the value
			// regex cannot match the label; a repeated key overwrites the earlier value.
			item = item.replaceAll(regexKey, "");
			valor = processaValor(regexValor, item);
			map.put(key, valor);
		}
		return map;
	}

	/**
	 * Needs a capture group 1; tags are stripped and spaces collapsed, so "<b>NOME  </b>" yields
	 * "NOME".
	 */
	private String processaKey(String regexKey, String conteudo) {
		String key = null;
		Pattern pattern = Pattern.compile(regexKey);
		Matcher matcher = pattern.matcher(conteudo);
		if (matcher.find()) {
			key = matcher.group(1);
			key = key.replaceAll("<.*?>", "");
			key = key.replaceAll("\\s+", " ");
			key = key.trim();

			return key;
		}
		return SEM_CHAVE;
	}

	/**
	 * Each group-1 match is cleaned and appended with " \r\n"; for example, matches "A" and "B"
	 * give "A \r\nB \r\n", and no match gives null.
	 */
	private String processaValor(String regexValor, String conteudo) {
		String item = null, valor = null;
		StringBuffer buffer = null;
		Pattern pattern = Pattern.compile(regexValor);
		Matcher matcher = pattern.matcher(conteudo);
		buffer = new StringBuffer();
		while (matcher.find()) {
			item = matcher.group(1);
			item = item.replaceAll("<.*?>", "");
			item = item.replaceAll("\\s+", " ");
			item = item.trim();
			buffer.append(item + " \r\n");
		}
		valor = buffer.toString();
		if (valor == null || valor.isEmpty())
			return null;

		return valor;

	}

	public ConsultaType getConsultaType() {
		return consultaType;
	}

	public String getMsgErroInvalido() {
		return msgErroInvalido;
	}

	public String getMensagemErroRequest() {
		StringBuilder message = new StringBuilder();
		message.append("Impossível se comunicar com o site! \r\n ");
		message.append("Possíveis causas: \r\n ");
		message.append(" 1) O site está indisponível para acesso. \r\n ");
		message.append(" 2) Sua rede pode estar com problemas. ");
		return message.toString();
	}

	/**
	 * Per-document error counters, identified by the document number.
	 */
	class Consulta {
		int quantConsultaSite = 0;
		int quantConsultaCaptcha = 0;
		String nrDoc = null;

		Consulta(String nrDoc) {
			this.nrDoc = nrDoc;
		}
	}

	/**
	 * The classpath file sets the URLs, regexes and error texts. JBusiness.ini in the execution
	 * folder can override URL_FORM and also supplies the proxy and limit settings.
	 * consultareceita.ini is read only when no URL_FORM is known after that.
	 */
	private void loadPropriedades() throws IOException {

		InputStream inputStream = ConsultaReceitaControl.class
				.getResourceAsStream("/resource/" + consultaType.getArquivo());
		// When the resource is missing, the URL, regex and error fields all stay null.
		if (inputStream != null) {
			properties.load(inputStream);
			this.urlForm = properties.getProperty("URL_FORM");
			this.urlCaptcha = properties.getProperty("URL_CAPTCHA");
			this.regex = properties.getProperty("REGEX");
			this.regexKey = properties.getProperty("REGEX_KEY");
			this.regexValor = properties.getProperty("REGEX_VALOR");
			this.erroCaptcha = properties.getProperty("ERRO_CAPTCHA");
			this.erroInvalido = properties.getProperty("ERRO_INVALIDO");
			this.msgErroInvalido = properties.getProperty("MSG_ERRO_INVALIDO");
		}
		/****
		 * verifica se existe o arquivo JBusiness.ini, por que a URL do form pode ser
		 * modificada.
		 ****/
		Properties propriedades = null;
		String nomeArqINI = "JBusiness.ini";
		String caminho = Execucao.getPathExecucao() + File.separator;
		File file = new File(caminho + nomeArqINI);
		if (file.exists()) {
			propriedades = Execucao.carregaPropriedades(caminho + nomeArqINI);
			String pUrlForm = propriedades.getProperty("URL_FORM");
			if (pUrlForm != null && !pUrlForm.isEmpty())
				this.urlForm = pUrlForm;
		}

		if (this.urlForm == null) {
			nomeArqINI = "consultareceita.ini";
			// This replaces propriedades, so consultareceita.ini supplies the proxy and limit
			// settings in this case.
			propriedades = Execucao.carregaPropriedades(caminho + nomeArqINI);
		}
		/****
		 * fim verificação
		 ****/

		if (propriedades != null) {
			this.servidorProxy = propriedades.getProperty("PROXY_SERVIDOR");
			try {
				String porta = propriedades.getProperty("PROXY_PORTA");
				// An unparsable port is only printed and leaves portaProxy as it was, 0 at first,
				// which keeps the proxy off.
				this.portaProxy = (porta != null && !porta.isEmpty()) ? Integer.parseInt(porta) : 0;
			} catch (Exception e) {
				System.out.println(e.toString() + " (porta proxy)");
			}
			this.usuarioProxy = propriedades.getProperty("PROXY_USUARIO");
			this.pwdProxy = propriedades.getProperty("PROXY_SENHA");
			String pUrlForm = propriedades.getProperty("URL_FORM");
			if (pUrlForm != null && !pUrlForm.isEmpty())
				this.urlForm = pUrlForm;
			String pConsultaTimeOut = propriedades.getProperty("CONSULTA_TIME_OUT");
			if (pConsultaTimeOut != null && !pConsultaTimeOut.isEmpty()) {
				try {
					// segundos convertido para milissegundos
					this.consultaTimeOut = Integer.parseInt(pConsultaTimeOut) * 1000;
				} catch (NumberFormatException e) {
					this.consultaTimeOut = null;
					// An invalid timeout aborts execute through this IOException.
					throw new IOException("Parâmetro inválido. (" + nomeArqINI + ": CONSULTA_TIME_OUT)");
				}
			}

			String pQuantVezesAborta = propriedades.getProperty("CONSULTA_QUANT_ERRO_ABORTA");
			if (pQuantVezesAborta != null && !pQuantVezesAborta.isEmpty()) {
				try {
					int quant = Integer.parseInt(pQuantVezesAborta);
					if (quant > 0)
						this.quantVezesAborta = quant;
				} catch (NumberFormatException e) {
					throw new IOException("Parâmetro inválido. (" + nomeArqINI + ": CONSULTA_QUANT_ERRO_ABORTA)");
				}
			}
		}
	}
}
