/*
 * Runs CallPrintPdfServlet.doPost end to end against mocked servlet objects and a local HTTP
 * server that stands in for the conversion endpoint. The servlet gets the endpoint URL and a file
 * location as init parameters. The session's context maps "print" to a JUnit temporary folder, so
 * the page the servlet writes can be listed and read back. The fake endpoint stores the body it
 * receives in a shared field and answers a file name on its first line. The tests then check the
 * written page, the posted form field and the refresh page the servlet writes to the response.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class CallPrintPdfServletTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so the file counts
	 * asserted below start from an empty folder.
	 */
	@Rule
	public TemporaryFolder printFolder = new TemporaryFolder();

	/**
	 * Set by the server's handler thread and read by the test after the post returns; in the
	 * concurrent test every post overwrites it and it is not checked.
	 */
	private String postedBody;

	private CallPrintPdfServlet servlet(String printPdfUrl) {
		ServletConfig config = mock(ServletConfig.class);
		when(config.getInitParameter("PrintPdfUrl")).thenReturn(printPdfUrl);
		when(config.getInitParameter("PrintPdfFileLocation")).thenReturn("http://localhost/files/");
		CallPrintPdfServlet servlet = new CallPrintPdfServlet();
		servlet.init(config);
		return servlet;
	}

	private void post(CallPrintPdfServlet servlet, StringWriter answer) throws Exception {
		ServletContext context = mock(ServletContext.class);
		// Points the servlet's print directory at the temporary folder so every written page lands
		// where the tests can list it.
		when(context.getRealPath("print")).thenReturn(printFolder.getRoot().getPath());
		HttpSession session = mock(HttpSession.class);
		when(session.getServletContext()).thenReturn(context);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getSession()).thenReturn(session);
		// The expected localHtmlFile value in the first test starts with this URL's scheme, host,
		// port and context path, followed by /print/.
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/printPdfFilter/CallPrintPdfServlet"));
		// the page sends the HTML encoded once more than the form does
		when(request.getParameter("innerHTML")).thenReturn(
				"%3Cp%20onclick%3D%22x()%22%3ECaf%C3%A9%3C%2Fp%3E%3Cscript%3Ex()%3C%2Fscript%3E%3Ciframe%20src%3D%22javascript%3Afalse%22%3E%3C%2Fiframe%3E");
		HttpServletResponse response = mock(HttpServletResponse.class);
		// The refresh page goes through this writer into the caller's StringWriter.
		when(response.getWriter()).thenReturn(new PrintWriter(answer));

		servlet.doPost(request, response);
	}

	/**
	 * Asserts exactly one file, so this helper suits only tests that post once into a fresh
	 * folder.
	 */
	private String post(String printPdfUrl, StringWriter answer) throws Exception {
		post(servlet(printPdfUrl), answer);
		File[] pages = printFolder.getRoot().listFiles();
		assertEquals(1, pages.length);
		return new String(Files.readAllBytes(pages[0].toPath()), StandardCharsets.UTF_8);
	}

	private HttpServer printPdfApp() throws Exception {
		// Port 0 lets the system pick a free port; callers read it back with
		// getAddress().getPort().
		HttpServer printPdfApp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		printPdfApp.createContext("/convert", exchange -> {
			// The \A delimiter makes the whole request body a single token.
			postedBody = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			// A length of 0 sends a chunked response of any length; the trailing "ignored" line
			// checks that only the first line is used as the PDF name.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("report.pdf\nignored\n".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		printPdfApp.start();
		return printPdfApp;
	}

	@Test
	public void writesThePageAsksForThePdfAndRefreshesToIt() throws Exception {
		HttpServer printPdfApp = printPdfApp();
		StringWriter answer = new StringWriter();
		try {
			String page = post("http://localhost:" + printPdfApp.getAddress().getPort() + "/convert", answer);

			assertTrue(page, page.contains("<link rel=\"stylesheet\" href=\"/printPdfFilter/css/print.css\""));
			// The input decodes to a paragraph with an onclick attribute, a script element and an
			// iframe with a javascript src; the expected page keeps only <p>Café</p>, with é
			// decoded from UTF-8, and turns the iframe into an HTML comment with an empty src.
			assertTrue(page, page.contains("<body  class=\"js\"   >\n<p>Café</p><!-- iframe src=\"\"></iframe   -->\n</body>"));
			// -?\d+ accepts any signed integer in the page name.
			assertTrue(postedBody, postedBody.matches(
					"localHtmlFile=http://localhost:8080/printPdfFilter/print/pdfview_-?\\d+\\.html"));
			// Ties the posted URL to the one file actually written to disk.
			assertTrue(postedBody.endsWith("/" + printFolder.getRoot().list()[0]));
			assertTrue(answer.toString(), answer.toString().contains("content=\"0;url=http://localhost/files/report.pdf\""));
		} finally {
			printPdfApp.stop(0);
		}
	}

	@Test
	public void concurrentPostsEachWriteTheirOwnPageWithTheStyleSheetOnce() throws Exception {
		HttpServer printPdfApp = printPdfApp();
		CallPrintPdfServlet servlet = servlet("http://localhost:" + printPdfApp.getAddress().getPort() + "/convert");
		ExecutorService posts = Executors.newFixedThreadPool(8);
		try {
			// invokeAll waits for all 200 posts to finish on the 8 threads, which share one
			// servlet; get() rethrows any failure of a post as an ExecutionException.
			for (Future<Object> post : posts.invokeAll(Collections.nCopies(200, (Callable<Object>) () -> {
				post(servlet, new StringWriter());
				return null;
			}))) {
				post.get();
			}
		} finally {
			posts.shutdown();
			printPdfApp.stop(0);
		}
		File[] pages = printFolder.getRoot().listFiles();
		assertEquals(200, pages.length);
		for (File page : pages) {
			// Splitting on "stylesheet" gives two parts when the word occurs exactly once and
			// three when it occurs twice.
			assertEquals(2, new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).split("stylesheet").length);
		}
	}

	@Test(expected = ServletException.class)
	public void failsWhenThePrintPdfApplicationCannotBeReached() throws Exception {
		int closedPort;
		// Binding to port 0 and then closing the socket yields a port that most likely has no
		// listener, so the connection should be refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		post("http://localhost:" + closedPort + "/convert", new StringWriter());
	}

	@Test
	public void fileUtilAnswersNullWithoutSeparatorOrInput() {
		// The test expects the four-letter string "null", not a null reference, when the separator
		// is missing or the input is null.
		assertEquals("null", FileUtil.extractToLastToken('/', "printPdfFilter"));
		assertEquals("null", FileUtil.extractLastToken('/', "printPdfFilter"));
		assertEquals("null", FileUtil.extractToLastToken('/', null));
		assertEquals("null", FileUtil.extractLastToken('/', null));
	}
}
