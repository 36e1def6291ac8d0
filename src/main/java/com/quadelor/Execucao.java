package com.quadelor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Dados do ambiente de execucao do programa.
 *
 */
public class Execucao {

	// Pasta de onde o programa e executado (diretorio de trabalho)
	public static String getPathExecucao() {
		return System.getProperty("user.dir");
	}

	// Le as propriedades do arquivo informado; null quando o arquivo nao existe
	public static Properties carregaPropriedades(String arquivo) throws IOException {
		// A missing file gives null, not an exception, so callers must check for null before
		// reading keys.
		if (!new File(arquivo).exists())
			return null;

		Properties propriedades = new Properties();
		try (InputStream inputStream = new FileInputStream(arquivo)) {
			// Properties.load(InputStream) reads the file as ISO-8859-1, the encoding the tests
			// write it in.
			propriedades.load(inputStream);
		}
		return propriedades;
	}
}
