/*
 * Stand-in do site da Receita Federal (consultas de CNPJ e CPF), que daqui nao pode ser alcancado.
 * Nao e o site real nem copia dele: so o que a biblioteca consultareceita usa, feito a partir das suas chamadas.
 * Atende como proxy HTTP em 127.0.0.1 (PROXY_SERVIDOR/PROXY_PORTA do JBusiness.ini), pelo caminho da URL pedida.
 * Uso: java stubs/receita/ReceitaFederal.java [porta]   (porta padrao 8089, a do stubs/JBusiness.ini)
 */
package receita;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReceitaFederal {

	// Cadastro: o documento, depois pares nome do campo / valor
	static final String[][] CADASTRO = {
			{ "11222333000181", "NÚMERO DE INSCRIÇÃO", "11.222.333/0001-81", "NOME EMPRESARIAL",
					"EMPRESA MODELO COMÉRCIO LTDA", "SITUAÇÃO CADASTRAL", "ATIVA" },
			{ "11444777000161", "NÚMERO DE INSCRIÇÃO", "11.444.777/0001-61", "NOME EMPRESARIAL",
					"INDÚSTRIA EXEMPLO S.A.", "SITUAÇÃO CADASTRAL", "BAIXADA" },
			{ "12345678909", "NÚMERO DO CPF", "123.456.789-09", "NOME", "JOSÉ DA SILVA", "SITUAÇÃO CADASTRAL",
					"REGULAR" },
			{ "98765432100", "NÚMERO DO CPF", "987.654.321-00", "NOME", "MARIA DE SOUZA", "SITUAÇÃO CADASTRAL",
					"PENDENTE DE REGULARIZAÇÃO" } };

	static final String CNPJ = "/pessoajuridica/cnpj/cnpjreva/", CPF = "/aplicacoes/atcta/cpf/";
	static final String LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	static final SecureRandom aleatorio = new SecureRandom();
	static final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	static final Map<String, String[]> consultados = new ConcurrentHashMap<String, String[]>();
	static volatile String ultimoCaptcha;

	public static void main(String[] args) throws IOException {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		iniciar(porta);
		System.out.println("Stand-in da Receita Federal em 127.0.0.1:" + porta);
	}

	public static HttpServer iniciar(int porta) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", ReceitaFederal::atende);
		servidor.start();
		return servidor;
	}

	// O texto do ultimo captcha emitido
	public static String ultimoCaptcha() {
		return ultimoCaptcha;
	}

	static void atende(HttpExchange troca) throws IOException {
		String sessao = sessao(troca);
		String caminho = troca.getRequestURI().getPath();
		Map<String, String> campos = campos(troca);

		if (caminho.endsWith("/captcha/gerarCaptcha.asp")) {
			responde(troca, 200, "image/png", captcha(sessao));
		} else if (caminho.equals(CNPJ + "cnpjreva_solicitacao2.asp")) {
			html(troca, formulario("frmConsulta", "valida.asp", "cnpj", "submit1"));
		} else if (caminho.equals(CNPJ + "valida.asp")) {
			String erro = valida(sessao, "CNPJ", campos.get("cnpj"), campos.get("txtTexto_captcha_serpro_gov_br"));
			if (erro != null) {
				html(troca, erro);
			} else {
				troca.getResponseHeaders().add("Location", CNPJ + "Cnpjreva_Comprovante.asp");
				responde(troca, 302, "text/html", new byte[0]);
			}
		} else if (caminho.equals(CNPJ + "Cnpjreva_Comprovante.asp") && consultados.containsKey(sessao)) {
			html(troca, comprovante("COMPROVANTE DE INSCRIÇÃO E DE SITUAÇÃO CADASTRAL", consultados.get(sessao)));
		} else if (caminho.equals(CPF + "ConsultaPublica.asp")) {
			html(troca, "<iframe src=\"ConsultaPublicaSonoro.asp\" width=\"600\" height=\"300\"></iframe>");
		} else if (caminho.equals(CPF + "ConsultaPublicaSonoro.asp")) {
			html(troca, formulario("frmConsultaPublica", "ConsultaPublicaComprovante.asp", "txtCPF", "Enviar"));
		} else if (caminho.equals(CPF + "ConsultaPublicaComprovante.asp")) {
			String erro = valida(sessao, "CPF", campos.get("txtCPF"), campos.get("txtTexto_captcha_serpro_gov_br"));
			html(troca, erro != null ? erro
					: comprovante("Comprovante de Situação Cadastral no CPF", consultados.get(sessao)));
		} else {
			responde(troca, 404, "text/plain", "Página não encontrada".getBytes(StandardCharsets.UTF_8));
		}
	}

	// Confere o captcha (vale uma vez) e procura o documento; devolve a pagina de erro ou null
	static String valida(String sessao, String tipo, String documento, String texto) {
		String esperado = captchas.remove(sessao);
		if (esperado == null || !esperado.equalsIgnoreCase(texto))
			return "<p>Os caracteres digitados não conferem com os da imagem. Tente novamente.</p>";
		for (String[] linha : CADASTRO) {
			if (linha[0].equals(documento)) {
				consultados.put(sessao, linha);
				return null;
			}
		}
		return "<p>O " + tipo + " " + documento + " informado não consta do cadastro da Receita Federal.</p>";
	}

	static String sessao(HttpExchange troca) {
		String cookie = troca.getRequestHeaders().getFirst("Cookie");
		if (cookie != null && cookie.matches(".*ASPSESSIONID=\\w+.*"))
			return cookie.replaceAll(".*ASPSESSIONID=(\\w+).*", "$1");
		String sessao = UUID.randomUUID().toString().replace("-", "");
		troca.getResponseHeaders().add("Set-Cookie", "ASPSESSIONID=" + sessao + "; path=/");
		return sessao;
	}

	static Map<String, String> campos(HttpExchange troca) throws IOException {
		Map<String, String> campos = new HashMap<String, String>();
		String corpo = new BufferedReader(new InputStreamReader(troca.getRequestBody(), StandardCharsets.UTF_8))
				.readLine();
		for (String par : corpo == null ? new String[0] : corpo.split("&")) {
			String[] partes = par.split("=", 2);
			if (partes.length == 2)
				campos.put(URLDecoder.decode(partes[0], "UTF-8"), URLDecoder.decode(partes[1], "UTF-8"));
		}
		return campos;
	}

	// Novo texto aleatorio para a sessao, desenhado legivel em um PNG
	static byte[] captcha(String sessao) throws IOException {
		StringBuilder texto = new StringBuilder();
		for (int i = 0; i < 6; i++)
			texto.append(LETRAS.charAt(aleatorio.nextInt(LETRAS.length())));
		captchas.put(sessao, texto.toString());
		ultimoCaptcha = texto.toString();

		BufferedImage imagem = new BufferedImage(180, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D grafico = imagem.createGraphics();
		grafico.setColor(Color.WHITE);
		grafico.fillRect(0, 0, 180, 50);
		grafico.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		grafico.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		grafico.setColor(Color.DARK_GRAY);
		grafico.drawString(texto.toString(), 15, 36);
		grafico.dispose();
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		ImageIO.write(imagem, "png", saida);
		return saida.toByteArray();
	}

	static String formulario(String nome, String acao, String campo, String botao) {
		return "<form name=\"" + nome + "\" method=\"post\" action=\"" + acao + "\">" + campo
				+ ": <input type=\"text\" name=\"" + campo + "\"><br>Captcha: "
				+ "<input type=\"text\" name=\"txtTexto_captcha_serpro_gov_br\"><input type=\"submit\" name=\""
				+ botao + "\" value=\"Consultar\"></form>";
	}

	static String comprovante(String titulo, String[] linha) {
		StringBuilder corpo = new StringBuilder("<h3>" + titulo + "</h3><table border=\"1\">");
		for (int i = 1; i < linha.length; i += 2)
			corpo.append("<tr><td><font size=\"1\">" + linha[i] + "</font><br><font size=\"2\"><b>" + linha[i + 1]
					+ "</b></font></td></tr>");
		return corpo.append("</table>").toString();
	}

	public static void html(HttpExchange troca, String corpo) throws IOException {
		String pagina = "<html><head><title>Receita Federal</title></head><body>" + corpo + "</body></html>";
		responde(troca, 200, "text/html; charset=UTF-8", pagina.getBytes(StandardCharsets.UTF_8));
	}

	static void responde(HttpExchange troca, int status, String tipo, byte[] corpo) throws IOException {
		troca.getResponseHeaders().add("Content-Type", tipo);
		troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
		OutputStream saida = troca.getResponseBody();
		saida.write(corpo);
		saida.close();
	}
}
