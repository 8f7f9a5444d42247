/*
 * Takes a posted HTML fragment and has a separate print application turn it into a PDF. Each post
 * reloads the print folder path and CSS list from printPdfFilter.properties into shared fields. It
 * then has WriteToLocalFile build a standalone page in that folder and posts the page's URL as
 * form data to the PrintPdfUrl init parameter. The first line of the reply is taken as a file
 * name, and renderResponse sends a page that refreshes to it under PrintPdfFileLocation.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Servlet that writes the posted HTML to a local file, asks the print PDF application to convert it
 * and answers with a page that refreshes to the resulting file.
 */
public class CallPrintPdfServlet extends HttpServlet {

	private static final long serialVersionUID = 8059202173847979887L;

	private ServletConfig servletConfig;

	/**
	 * Used both to re-decode the innerHTML parameter and to label and encode the outgoing form
	 * body.
	 */
	private final String CHARSET = "UTF-8";
	
	/**
	 * Relative to the web application root; the same value locates the folder on disk through
	 * getRealPath and forms the page URL sent to the print application.
	 */
	private String PATH_TO_PRINT_FOLDER = null;

	/**
	 * Property keys named by CSS_FILES, in order; CSS_FILES_VALUES holds each key's value at the
	 * same index, and both are replaced as whole new lists on every post.
	 */
	private volatile List<String> CSS_FILES = null;

	private volatile List<String> CSS_FILES_VALUES = null;
	
	public void init(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

	private void readProperties() throws ServletException {
		PropertiesConfiguration config = null;
		String cssFiles = null;
		StringTokenizer st = null;
		
		try {
			config = new PropertiesConfiguration("printPdfFilter.properties");
			
			PATH_TO_PRINT_FOLDER = (String) config.getProperty("PATH_TO_PRINT_FOLDER");
			
			cssFiles = (String) config.getProperty("CSS_FILES");
			st = new StringTokenizer(cssFiles);
			List<String> cssFileKeys = new ArrayList<String>();
			while (st.hasMoreTokens()) {
				cssFileKeys.add(st.nextToken());
			}
			
			// now get the values
			List<String> cssFileValues = new ArrayList<String>();
			for (String cssFile : cssFileKeys) {
				// A key with no entry of its own adds a null value.
				cssFileValues.add((String) config.getProperty(cssFile));
			}
			// concurrent posts share the fields, so they only ever hold filled lists
			CSS_FILES = cssFileKeys;
			CSS_FILES_VALUES = cssFileValues;
		} catch (ConfigurationException ex) {
			throw new ServletException(ex);
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		readProperties();
		
		String innerHTML = null;
		String printPDFAppURL = servletConfig.getInitParameter("PrintPdfUrl");
		
		String printPDFAppFileLocation = servletConfig.getInitParameter("PrintPdfFileLocation");
		String printFolderPath = request.getSession().getServletContext().getRealPath(PATH_TO_PRINT_FOLDER);
		String appPath = FileUtil.extractToLastToken('/', request.getRequestURL().toString());
		String query = null;
		OutputStream output = null;
		String appContext = FileUtil.extractLastToken('/',appPath);
		try {
			// Reinterprets a parameter that the container decoded as ISO-8859-1 as UTF-8; a
			// missing parameter makes getBytes throw a NullPointerException.
			innerHTML = new String(request.getParameter("innerHTML").getBytes("iso-8859-1"), CHARSET);

			String localHtmlFile = WriteToLocalFile.writeToLocalFile(innerHTML, printFolderPath, appContext,CSS_FILES_VALUES);
	        
	        query = String.format("localHtmlFile=%s",
	        		appPath  + "/" + PATH_TO_PRINT_FOLDER + "/" + localHtmlFile);
			
			URLConnection connection = new URL(printPDFAppURL).openConnection();
			connection.setDoOutput(true); // Triggers POST.
			connection.setRequestProperty("Accept-Charset", CHARSET);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);
			output = connection.getOutputStream();
			output.write(query.getBytes(CHARSET));

			// The body must be written before renderResponse calls getInputStream, which sends the
			// request and waits for the reply.
			renderResponse(response, connection, printPDFAppFileLocation, query);

		} catch (MalformedURLException malformedURLException) {
			throw new ServletException(malformedURLException);
		} catch (IOException ioException) {
			throw new ServletException(ioException);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException exception) {
					// A close failure is also wrapped and replaces any exception already leaving
					// the try block.
					throw new ServletException(exception);
				}
			}
		}

	}
	
	/**
	 *  Reads the file name returned by the connection and writes a page to the client
	 *  that refreshes to that file under the given location.
	 * 
	 * @param response
	 * @param connection
	 */
	private void renderResponse(HttpServletResponse response,
			URLConnection connection, String printPDFAppFileLocation, String query) throws IOException {
		
		PrintWriter responseOutputStream = null;
		try {
			responseOutputStream = response.getWriter();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
		
		responseOutputStream.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\r\n");
		responseOutputStream.write("\t\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"> \r\n");
		responseOutputStream.write("<html class=\"js\" xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\r\n");
		
		String fileName = null;
		// Only the first reply line is read, using the platform default charset; an empty reply
		// leaves fileName null, which the refresh URL then shows as the text null.
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try {
			fileName = in.readLine();
		} finally {
			in.close();
		}
		
		responseOutputStream.write("<head>\r\n</head>\r\n");
		responseOutputStream.write("<body>\r\n");
		// A zero-second refresh sends the browser straight on: location /pdf/ and reply a.pdf give
		// url=/pdf/a.pdf.
		responseOutputStream.write("<meta http-equiv=\"refresh\" content=\"0;url=" + printPDFAppFileLocation
						+ fileName + "\" >");
		responseOutputStream.write("</body> \r\n");
		responseOutputStream.write("</html>");
	}
	
	/**
	 * Cuts off everything before the first separator and keeps the separator, so ('/', "a/b/c")
	 * gives "/b/c"; if the separator is absent or first, the input comes back unchanged.
	 */
	private String eliminatePrefix(char separator,String somePath) {
		int i = somePath.indexOf(separator);
		if (i > 0 && i < somePath.length()) {
			return somePath.substring(i);
		}
		return somePath;
	}
	
}
