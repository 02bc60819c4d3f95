/*
 * Fetches an XML config over HTTP, parses it into the DOM kept in doc, and answers queries about
 * it: the pak URL for a texture format and the remote journey stamp. Connect must return
 * FileLoaded before getFileURL or getJourneyInfo are called, since both read doc. JourneyInfo also
 * saves itself to a small local text file, which LoadStoredJourneyInfo reads back for comparison.
 */
package caspian.Droid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RemotePakConfigReader {

	/**
	 * Written as the first line of a saved journey file; LoadStoredJourneyInfo reads the remaining
	 * fields only for versions up to 1.
	 */
	static public int JourneyInfoVersion = 1;
	Document doc;
	/**
	 * Connect returns only FileLoaded, FailedToDownloadConfigFile, SyntaxError or IOError.
	 */
	public enum Status {
		Idle,
		ParsingConfigFile,
		ParsedConfigFile,
		FailedToDownloadConfigFile,
		SyntaxError,
		IOError,
		FileLoaded,
	}
	
	// Get the text value of the specified tag/node
	public final String getElementValue(Node elem) {
		// Returns the first direct text child, so <URL>abc</URL> gives "abc", while an element
		// with no text child gives "".
		if (elem != null) {
			if (elem.hasChildNodes()) {
				for (Node kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
					if (kid.getNodeType() == Node.TEXT_NODE) {
						return kid.getNodeValue();
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Maps each child's node name to its text; a repeated name keeps the last value. Whitespace
	 * between elements shows up under the key "#text" with value "". Callers pass elements from
	 * getElementsByTagName, so the cast holds.
	 */
	private HashMap<String, String> getChildElementInfo(Node node) {
		Element e = (Element) node;
		HashMap<String, String> map = new HashMap<String, String>();
		NodeList children = e.getChildNodes();
		for (int j=0; j<children.getLength(); j++) {
			Node child = children.item(j);
			String nodeName = child.getNodeName();
			String nodeValue = getElementValue(child);
			map.put(nodeName, nodeValue);
		}
		return map;
	}
	
	public String getFileURL(String textureFormat)
	{
		String URL = "";
		
		// The first PakFile whose Type matches case-insensitively and that has a URL child wins;
		// Type "pvr" matches a request for "PVR". Returns "" if none match.
		NodeList nodes = doc.getElementsByTagName("PakFile");
		for (int i=0;i<nodes.getLength();i++)
		{
			Node node = nodes.item(i);
			HashMap<String, String> map = getChildElementInfo(node);
			String type = map.get("Type");
			if (type != null)
			{
				if (type.equalsIgnoreCase(textureFormat))
				{
					String url = map.get("URL");
					if (url != null)
					{
						URL = url;
						break;
					}
				}
			}
		}	
		
		return URL;
	}
	
	public class JourneyInfo {
		public String filestamp;
		public String quality;
		
		/**
		 * Writes version, filestamp and quality, each ending in CRLF, for example
		 * "1\r\nabc\r\nhigh\r\n". Returns true only if all writes succeeded and the close did not
		 * fail.
		 */
		public boolean SaveToFile(String filename) {
			boolean saved = false;
			File f = new File(filename);
			FileWriter fw = null;
			try {
				fw = new FileWriter(f);
				
				try {
					String versionString = String.format("%d\r\n", JourneyInfoVersion);
					fw.write(versionString);
					fw.write(filestamp);
					fw.write("\r\n");
					fw.write(quality);
					fw.write("\r\n");
					saved = true;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				if (fw != null)
				{
					try {
						fw.close();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			}
			
			return saved;
		}
	};
	
	/**
	 * Returns null when the file is missing, unreadable or its version line is not a number. For a
	 * version above 1 it returns an info whose fields are still null.
	 */
	public JourneyInfo LoadStoredJourneyInfo(String filename) {
		JourneyInfo info = null;
		File f = new File(filename);
		if (f.exists() && f.canRead())
		{
			info = new JourneyInfo();
			
			FileReader fr = null;
			try {
				fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				String versionString = br.readLine();
				// On an empty file readLine returns null, so parseInt throws
				// NumberFormatException, which is caught and yields null.
				int version = Integer.parseInt(versionString);
				if (version <= 1)
				{
					info.filestamp = br.readLine();
					info.quality =  br.readLine();
				}
				br.close();
			}
			catch (IOException | NumberFormatException e) {
				e.printStackTrace();
				info = null;
			}
			finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return info;
	}
	
	public JourneyInfo getJourneyInfo()
	{
		JourneyInfo journeyInfo = null;
		// Only the first JourneyInfo element is used; when there is none the result is null, and
		// missing FileStamp or Quality children leave those fields null.
		NodeList nodes = doc.getElementsByTagName("JourneyInfo");
		if (nodes.getLength() >= 1)
		{
			HashMap<String, String> map = getChildElementInfo(nodes.item(0));

			journeyInfo = new JourneyInfo();
			journeyInfo.filestamp = map.get("FileStamp");
			journeyInfo.quality = map.get("Quality");
		}
		return journeyInfo;
	}
	
	/**
	 * Returns the response body as a string, or null after any caught failure.
	 */
	private String getXML(String fileURL, Status status) {
		String line = null;
		try{
			DefaultHttpClient httpClient = new DefaultHttpClient ();
			HttpGet httpGet = new HttpGet(fileURL);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			line = EntityUtils.toString(httpEntity);
		}catch(UnsupportedEncodingException e){
			status = Status.FailedToDownloadConfigFile;
		}catch(MalformedURLException | IllegalArgumentException e){
			status = Status.FailedToDownloadConfigFile;
		}catch(IOException e){
			status = Status.FailedToDownloadConfigFile;
		}
		return line;
	}
	
	public Status Connect (String url) {
		Status status = Status.Idle;
		
		String xml = getXML(url, status);
		if (xml != null) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations and entity expansion in the remote document
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// Feature not supported by this parser
				}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(xml));
				doc = db.parse(is);
				status = Status.FileLoaded;
			} catch (ParserConfigurationException e) {
				status = Status.SyntaxError;
			} catch (IOException e) {
				status = Status.IOError;
			} catch (SAXException e) {
				e.printStackTrace();
				status = Status.SyntaxError;
			}
		}
		else {
			// getXML's status argument is its own copy, so its failure is recorded here
			status = Status.FailedToDownloadConfigFile;
		}
		
		return status;
	}
}
