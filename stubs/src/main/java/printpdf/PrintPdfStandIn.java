/*
 * Stand-in for the print PDF application, an outside server that cannot be had here.
 * A POST to /printPdf/convert with the form field localHtmlFile fetches that page, converts it
 * to a PDF, saves it under a new name and answers that name on the first line;
 * a GET of /printPdf/files/<name> answers the saved PDF.
 */
package printpdf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PrintPdfStandIn {

	public static void main(String[] args) throws IOException {
		Path folder = Files.createTempDirectory("printPdf");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
		server.createContext("/printPdf/convert", exchange -> convert(exchange, folder));
		server.createContext("/printPdf/files/", exchange -> serve(exchange, folder));
		server.start();
		System.out.println("print PDF stand-in on http://localhost:8081, PDFs in " + folder);
	}

	private static void convert(HttpExchange exchange, Path folder) throws IOException {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String pageUrl = null;
			for (String field : body.split("&")) {
				if (field.startsWith("localHtmlFile=")) {
					pageUrl = URLDecoder.decode(field.substring("localHtmlFile=".length()), "UTF-8");
				}
			}
			String fileName = UUID.randomUUID() + ".pdf";
			try (OutputStream pdf = Files.newOutputStream(folder.resolve(fileName))) {
				PdfRendererBuilder builder = new PdfRendererBuilder();
				builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.connect(pageUrl).get()), pageUrl);
				builder.toStream(pdf);
				builder.run();
			}
			answer(exchange, 200, "text/plain; charset=UTF-8", (fileName + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception exception) {
			exception.printStackTrace();
			answer(exchange, 500, "text/plain; charset=UTF-8", exception.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void serve(HttpExchange exchange, Path folder) throws IOException {
		Path pdf = folder.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
		if (!Files.isRegularFile(pdf)) {
			answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		answer(exchange, 200, "application/pdf", Files.readAllBytes(pdf));
	}

	private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
