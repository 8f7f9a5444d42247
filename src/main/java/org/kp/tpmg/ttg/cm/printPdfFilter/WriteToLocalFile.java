/*
 * Turns a posted HTML fragment into a standalone XHTML page on disk. writeToLocalFile decodes the
 * fragment, comments out iframes and uses jsoup to strip scripts and script-bearing attributes. It
 * wraps the result in the head built by initializeSb, which holds one stylesheet link per CSS
 * value, and then closes the body and html tags. createFileBrowserViewState writes the page under
 * a random name in the given folder and returns that name.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.servlet.ServletException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WriteToLocalFile {

	/**
	 * Each link is rooted at the app context, so app and css/print.css give /app/css/print.css;
	 * the body is left open for the caller to fill and close.
	 */
	protected static StringBuffer initializeSb(String appContext,List<String> CSS_FILES_VALUES) {
		StringBuffer result = new StringBuffer();

		result
		.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		result.append("<html   class=\"js\" xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\" >");
		result.append("\n");
		result.append("<head>");
		result.append("\n");

		
		result.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n");
		result.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
		for (String cssFile : CSS_FILES_VALUES) {
			addCss(result,"/" + appContext + "/" + cssFile);
		}
		
		result.append("\n");
		result.append("</head>");
		result.append("\n");
		result.append("<body  class=\"js\"   >");
		result.append("\n");

		return result;
	}

	private static void addCss(StringBuffer result, String cssPath) {
		result
				.append("<link rel=\"stylesheet\" href=\""
						+ cssPath
						+ "\" type=\"text/css\" media=\"screen\" charset=\"utf-8\"/>");
		result.append("\n");
	}

	protected static String writeToLocalFile(String innerHTML,
			String printFolderPath,
			String appContext,
			List<String> CSS_FILES_VALUES
			) throws ServletException {
		try {
			// Decodes a second time: '+' becomes a space, and a malformed % sequence throws
			// IllegalArgumentException, which is not caught.
			innerHTML = URLDecoder.decode(innerHTML,"utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new ServletException(e);
		}
		// drop javascript:false sources and comment out iframes
		innerHTML = innerHTML.replaceAll("javascript:false", "");
		innerHTML = innerHTML.replaceAll("<iframe", "<!-- iframe");
		innerHTML = innerHTML.replaceAll("</iframe>", "</iframe   -->");
		innerHTML = innerHTML.replaceAll("<IFRAME", "<!-- IFRAME");
		innerHTML = innerHTML.replaceAll("</IFRAME>", "</IFRAME   -->");
		// drop scripts, event handlers and javascript: links, so that the page served from the print folder runs none
		Document fragment = Jsoup.parseBodyFragment(innerHTML);
		fragment.outputSettings().prettyPrint(false);
		fragment.select("script").remove();
		for (Element element : fragment.getAllElements()) {
			for (Attribute attribute : element.attributes().asList()) {
				// Whitespace and control characters are removed and case is folded before the
				// check, so a value like " Java\tScript:x" still counts as javascript:.
				String value = attribute.getValue().replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
				if (attribute.getKey().startsWith("on") || attribute.getKey().equals("srcdoc") || value.startsWith("javascript:")) {
					element.removeAttr(attribute.getKey());
				}
			}
		}
		// html() of the body returns its inner content only, without the body tags.
		innerHTML = fragment.body().html();

		StringBuffer pageToConvert = WriteToLocalFile.initializeSb(appContext,CSS_FILES_VALUES);
		
		if (innerHTML != null)
			pageToConvert.append(innerHTML);
		
		pageToConvert.append("\n");
		pageToConvert.append("</body>");
		pageToConvert.append("\n");
		pageToConvert.append("</html>");

		
		String htmlFileName = createFileBrowserViewState(printFolderPath
				,pageToConvert);
		return htmlFileName;
	}

	protected static String createFileBrowserViewState(String folder, StringBuffer sb) throws ServletException {
		// nextLong may be negative, giving a name such as pdfview_-42.html.
		String randomId = Long.toString(new Random().nextLong());
		String fName = "pdfview_" + randomId + ".html";
		Writer oWrite = null;
		try {

			File f = new File(folder + "/" + fName);

			// UTF-8 matches the charset declared in the page head.
			oWrite = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
			oWrite.write(sb.toString());

		} catch (IOException ioException) {
			throw new ServletException(ioException);
		} finally {
			try {
				if (oWrite != null)
					oWrite.close();
			} catch (Throwable t) {
				throw new ServletException(t);
			}
		}

		// Only the bare name is returned; the servlet joins it to the folder URL.
		return fName;
	}

}
