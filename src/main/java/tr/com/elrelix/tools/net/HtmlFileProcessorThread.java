/*
 * Extracts preview data for a web page from its downloaded HTML on a separate thread. After the
 * constructor, process sets the file name and HTML and starts the thread; initialize only sets
 * them. run parses the page title plus the meta and link tags with regular expressions. It then
 * picks a title, description, image and canonical URL by fixed key priorities and decodes and
 * truncates the text. The resulting SeoData is stored at the end of run, so getSeoData returns
 * null until the thread has finished.
 */
package tr.com.elrelix.tools.net;

import android.content.Context;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import tr.com.elrelix.tools.TellMeStringUtils;

public class HtmlFileProcessorThread extends Thread {

	// patterns for parsing HTML content
	private final Pattern patternHtmlTitle = Pattern.compile("<head.*?>.*?<title.*?>(.*?)</title>.*?</head>", Pattern.DOTALL);
	private final Pattern patternMetaData = Pattern.compile("<(meta|link)\\s.*?>", Pattern.DOTALL);
	private final Pattern patternMetaDataContent = Pattern.compile("\\scontent=\\\"(.*?)\\\"", Pattern.DOTALL);
	private final Pattern patternMetaDataHref = Pattern.compile("\\shref=\\\"(.*?)\\\"", Pattern.DOTALL);
	private final Pattern patternMetaDataName = Pattern.compile("\\sname=\\\"(.*?)\\\"", Pattern.DOTALL);
	private final Pattern patternMetaDataRel = Pattern.compile("\\srel=\\\"(.*?)\\\"", Pattern.DOTALL);
	private final Pattern patternMetaDataProperty = Pattern.compile("\\sproperty=\\\"(.*?)\\\"", Pattern.DOTALL);
	private final Pattern patternMetaDataHttpEquiv = Pattern.compile("\\shttp-equiv=\\\"(.*?)\\\"", Pattern.DOTALL);
	private final Pattern patternMetaContentDescription = Pattern.compile("<head.*?><title.*?>(.*?)</title>.*?</head>", Pattern.DOTALL);
	private final Pattern patternContentTitle = Pattern.compile("<body.*?>(.*?)</body>", Pattern.DOTALL);
	private final Pattern patternContent = Pattern.compile("<body.*?>(.*?)</body>", Pattern.DOTALL);
	public static final Locale LOCALE_TR = new Locale("tr", "TR");
	/**
	 * The shared counter numbers the thread names, for example "HtmlFileProcessorThread #3 (abc)".
	 */
	private static int ctr = 0;
	private String fileName;
	private String content;
	private String domain;
	private final String pageUrl;
	private SeoData seoData;
	private final Context ctx;
	private final String TAG;
	private TellMeStringUtils tellMeStringUtils;

	public HtmlFileProcessorThread(Context ctx, String url, String seoDataId) {
		// The name embeds the counter and seoDataId, and TAG is built from it for log lines.
		super(HtmlFileProcessorThread.class.getSimpleName() + " #" + (ctr++) + " (" + seoDataId + ")");
		this.pageUrl = url;
		try {
			URL pageUrl = new URL(url);
			this.domain = pageUrl.getProtocol() + "://" + pageUrl.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.ctx = ctx;
		this.TAG = "[" + getName() + "] ";
		this.tellMeStringUtils = new TellMeStringUtils();
	}

	public void initialize(String fileName, String content) {
		this.fileName = fileName;
		this.content = content;
	}

	/**
	 * Sets the input and starts the thread. A Thread can be started only once, so each instance
	 * processes only one page.
	 */
	public void process(String fileName, String content) {
		this.fileName = fileName;
		this.content = content;
		start();
	}

	@Override
	public void run() {
		SeoData seoData = parseHtmlSeoRelatedData(content);
		seoData.setPageTitle(getTrimmedString(seoData.pageTitle, 100));
		seoData.setContentDescription(getTrimmedString(seoData.contentDescription, 250));
		seoData.setContentTitle(getTrimmedString(seoData.contentTitle, 100));
		this.seoData = seoData;
	}

	/**
	 * Percent-decodes, then unescapes HTML entities, then applies unescapeTurkishCharacters, and
	 * only then cuts to maxLength, so the limit counts decoded characters.
	 */
	private String getTrimmedString(String string, int maxLength) {
		if (string == null) {
			return null;
		}
		string = tellMeStringUtils.unescapeTurkishCharacters(StringEscapeUtils.unescapeHtml4(Uri.decode(string)));
		string = string.substring(0, Math.min(maxLength, string.length()));
		// drop a "\\u" escape that was cut off by the truncation
		int lastBackslash = string.lastIndexOf("\\u");
		final int unicodeSuffixLength = 2 + 4;
		if (-1 < lastBackslash && string.length() < lastBackslash + unicodeSuffixLength) {
			string = string.substring(0, lastBackslash);
		}
		return string;
	}

	/**
	 * Single-quoted attribute values become double-quoted so that the attribute patterns, which match only
	 * double-quoted values, see both forms. A tag's key is name, falling back to property,
	 * http-equiv and rel. Its value is content, else href. A later tag with the same key
	 * overwrites an earlier one.
	 */
	private SeoData parseHtmlSeoRelatedData(String content) {
		HashMap<String, String> metaData = new LinkedHashMap<>();
		// For example, content='Hi' becomes content="Hi".
		String normalized = content.replaceAll("=\\s*'([^']*)'", "=\"$1\"");
		String htmlTitle = null;
		// With DOTALL the title may span lines. Only the first match inside a head element is
		// used, trimmed.
		Matcher matcher = this.patternHtmlTitle.matcher(normalized);
		if (matcher.find()) {
			htmlTitle = matcher.group(1).trim();
		}

		matcher = this.patternMetaData.matcher(normalized);
		while (matcher.find()) {
			// group(0) is the whole tag, and the attribute patterns then search only within it.
			String metaString = matcher.group(0);
			String metaContent = null;
			String href = null;
			String metaName = null;
			String rel = null;
			String property = null;
			String httpEquiv = null;

			Matcher matcher2 = this.patternMetaDataContent.matcher(metaString);
			if (matcher2.find()) {
				metaContent = matcher2.group(1);
			}
			matcher2 = this.patternMetaDataHref.matcher(metaString);
			if (matcher2.find()) {
				href = matcher2.group(1);
			}
			matcher2 = this.patternMetaDataName.matcher(metaString);
			if (matcher2.find()) {
				metaName = matcher2.group(1);
			}
			matcher2 = this.patternMetaDataRel.matcher(metaString);
			if (matcher2.find()) {
				rel = matcher2.group(1);
                // Variants such as "apple-touch-icon-precomposed" collapse to one key, so getImage
                // can look them up.
                if (rel.startsWith("apple-touch-icon")) {
                    rel = "apple-touch-icon";
                }
			}
			matcher2 = this.patternMetaDataProperty.matcher(metaString);
			if (matcher2.find()) {
				property = matcher2.group(1);
			}
			matcher2 = this.patternMetaDataHttpEquiv.matcher(metaString);
			if (matcher2.find()) {
				httpEquiv = matcher2.group(1);
			}
			if (metaName == null) {
				if (property != null) {
					metaName = property;
				} else if (httpEquiv != null) {
					metaName = httpEquiv;
				} else if (rel != null) {
					metaName = rel;
				}
			}

			if (metaName != null) {
				// Keys are lowercased with Locale.ENGLISH so "OG:TITLE" becomes "og:title" even
				// under a Turkish default locale, where "I" would otherwise lower to dotless ı.
				// The value is null when the tag has neither content nor href.
				metaData.put(metaName.toLowerCase(Locale.ENGLISH), (metaContent == null) ? href : (metaContent));
			} else {
				System.err.println(TAG + "Name is null for meta data: " + metaString);
			}
		}

		String title = getTitle(metaData);

		SeoData seoData = new SeoData();
		// The raw HTML, not the quote-normalized copy, is passed here.
		seoData.setContent(content);
		seoData.setContentDescription(getDescription(metaData));
		seoData.setContentKeywords("");
		seoData.setContentTitle(title);
		seoData.setImageUrl(getImage(metaData));
		seoData.setPageLinkUrl(getUrl(metaData));
		seoData.setWebUrlDomain(this.domain);
		// The meta title wins; the title element is only the fallback for the page title.
		if (title == null) {
			seoData.setPageTitle(htmlTitle);
		} else {
			seoData.setPageTitle(title);
		}
		return seoData;
	}

	/**
	 * Priority is twitter:url, then og:url, then url. The result is null when none is present.
	 */
	private String getUrl(HashMap<String, String> metaData) {
		String value = metaData.get("twitter:url");
		if (value == null) {
			value = metaData.get("og:url");
		}
		if (value == null) {
			value = metaData.get("url");
		}
		return value;
	}

	/**
	 * Priority is og:title, then twitter:title, then title.
	 */
	private String getTitle(HashMap<String, String> metaData) {
		String value = metaData.get("og:title");
		if (value == null) {
			value = metaData.get("twitter:title");
		}
		if (value == null) {
			value = metaData.get("title");
		}
		return value;
	}

	/**
	 * Priority is og:description, then twitter:description, then description.
	 */
	private String getDescription(HashMap<String, String> metaData) {
		String value = metaData.get("og:description");
		if (value == null) {
			value = metaData.get("twitter:description");
		}
		if (value == null) {
			value = metaData.get("description");
		}
		return value;
	}

	/**
	 * Six keys are tried in order, and the first non-null value is then rewritten for two map link
	 * forms and resolved against the page when it is relative.
	 */
	private String getImage(HashMap<String, String> metaData) {
		String value = metaData.get("og:image");
		if (value == null) {
			value = metaData.get("twitter:image:src");
		}
		if (value == null) {
			value = metaData.get("twitter:image");
		}
		if (value == null) {
			value = metaData.get("image");
		}
		if (value == null) {
			value = metaData.get("ligatus:image");
		}
		if (value == null) {
			value = metaData.get("apple-touch-icon");
		}

        // Google Maps static image link: cut off the sensor part, unescape it and widen the image
        if (null != value && value.startsWith("https://maps.google.com/maps/api/")) {
            // For example, "…size=256x256&amp;sensor=false" keeps the part before "&amp;sensor".
            // The remaining "&amp;" and "%2C" are decoded, and the size becomes 296x256.
            value = value.split("&amp;sensor")[0]
                    .replace("&amp;", "&")
                    .replace("%2C", ",")
                    .replace("256x256", "296x256");
        }

        if (null != value && value.startsWith("//geo0")) {
            // Only the text after the last "=" of the original value is kept and placed into the
            // markers parameter of a new static map URL.
            value =
                    "https://maps.googleapis.com/maps/api/staticmap?"
                            + "markers=icon:http://app-assets.example/data/pin-8-24.ico|"
                            + value.substring(value.lastIndexOf("=") + 1)
                            + "&zoom=15&size=320x220&scale=1&language=tr"
            ;
        }

		// Values rejected by isRegularFileUrl are resolved. "/img/a.png" becomes domain +
		// "/img/a.png", with "/./" collapsed to "/". Anything else, including "//host/x", goes
		// through calculatePath.
		if (null != value && !this.tellMeStringUtils.isRegularFileUrl(value))
			if (value.startsWith("/") && !value.startsWith("//")) {
				value = this.domain + value.replace("/./", "/");
			} else {
				value = calculatePath(pageUrl, value);
			}
		return value;
	}

	private String calculatePath(String pageUrl, String value) {
		try {
			return new URL(new URL(pageUrl), value).toString();
		} catch (MalformedURLException e) {
			return pageUrl.substring(0, pageUrl.lastIndexOf('/') + 1) + value;
		}
	}

	public SeoData getSeoData() {
		return seoData;
	}

	/**
	 * Each text setter turns null into "". The others replace &nbsp;, collapse every whitespace
	 * run including newlines to one space, strip single and double quotes, and trim. Reading
	 * pageTitle, contentDescription and contentTitle back in run applies this a second time.
	 */
	public class SeoData {
		String pageTitle;
		String contentTitle;
		String contentDescription;
		String contentKeywords;
		String content;
		String imageUrl;
		String webUrlDomain;
		String pageLinkUrl;
		/**
		 * Defaults to the Turkish locale defined above.
		 */
		Locale pageLocale = LOCALE_TR;

		public String getWebUrlDomain() {
			return webUrlDomain;
		}

		public void setWebUrlDomain(String webUrlDomain) {
			this.webUrlDomain = webUrlDomain;
		}

		public void setPageLinkUrl(String pageLinkUrl) {
			this.pageLinkUrl = pageLinkUrl;
		}

		public void setPageTitle(String ogTitle) {
			if (ogTitle == null) {
				this.pageTitle = "";
			} else {
				this.pageTitle = ogTitle.replace("&nbsp;", " ").replaceAll("\\s+", " ").replaceAll("\\s\\n", "\n").replaceAll("\\n\\n", "\n").replace("'", "").replace("\"", "").trim();
			}
		}

		public void setContentTitle(String title) {
			if (title == null) {
				this.contentTitle = "";
			} else {
				this.contentTitle = title.replace("&nbsp;", " ").replaceAll("\\s+", " ").replaceAll("\\s\\n", "\n").replaceAll("\\n\\n", "\n").replace("'", "").replace("\"", "").trim();
			}
		}

		public void setContentKeywords(String description) {
			if (description == null) {
				this.contentKeywords = "";
			} else {
				this.contentKeywords = description;
				description.replace("&nbsp;", " ").replaceAll("\\s+", " ").replaceAll("\\s\\n", "\n").replaceAll("\\n\\n", "\n").replace("'", "").replace("\"", "").trim();
			}
		}

		public void setContentDescription(String description) {
			if (description == null) {
				this.contentDescription = "";
			} else {
				this.contentDescription = description.replace("&nbsp;", " ").replaceAll("\\s+", " ").replaceAll("\\s\\n", "\n").replaceAll("\\n\\n", "\n").replace("'", "").replace("\"", "").trim();
			}
		}

		public void setContent(String content) {
			if (content == null) {
				this.content = "";
			} else {
				this.content = content;
				// Script and style blocks are removed with their bodies, and every other tag
				// becomes a space, leaving only the visible text.
				this.content = content.replaceAll("(?s)<script.*?>.*?</script>", "")
						.replaceAll("(?s)<style.*?>.*?</style>", "")
						.replaceAll("(?s)<.*?>", " ")
						.replace("&nbsp;", " ")
						.replaceAll("\\s+", " ")
						.replaceAll("\\s\\n", "\n")
						.replaceAll("\\n\\n", "\n")
						.replace("'", "")
						.replace("\"", "")
						.trim();
			}
		}

		public void setImageUrl(String ogImageUrl) {
			this.imageUrl = ogImageUrl;
			if (null != imageUrl && !HtmlFileProcessorThread.this.tellMeStringUtils.isRegularFileUrl(imageUrl)) {
				try {
					URL url = new URL(this.pageLinkUrl);
					if (imageUrl.startsWith("//")) {
						this.imageUrl = url.getProtocol() + ":" + imageUrl;
					} else if (imageUrl.startsWith("/")) {
						this.imageUrl = url.getProtocol() + "://" + url.getHost() + imageUrl;
					} else {
						int index = url.getPath().lastIndexOf('/');
						// An empty path has no "/", so the file is placed at the host root.
						if (index == -1) {
							this.imageUrl = url.getProtocol() + "://" + url.getHost() + "/" + imageUrl;
						} else {
							this.imageUrl = url.getProtocol() + "://" + url.getHost() + url.getPath().substring(0, index + 1) + imageUrl;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

		public String getPageTitle() {
			return pageTitle;
		}

		public String getContentDescription() {
			return contentDescription;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getPageLinkUrl() {
			return pageLinkUrl;
		}
	}
}
