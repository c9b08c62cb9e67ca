/*
 * Fetches place, photo and text lists over HTTP and cuts each answer apart by searching for tags
 * or key names in the text, collecting the pieces in the shared results Vector that each public
 * method resets and returns. searchPanoramio, loadHoroscope and loadShortiki do their work on the
 * caller's thread. searchAll stores radius and query in static fields, starts one thread for
 * searchAltergeo and one for searchWikimapia, and waits until both have ended, so both threads add
 * one five-string array per place to the same Vector. Starting another search before searchAll
 * returns would replace that Vector under the running threads. Each response's byte count is added
 * to Locator.bytesReceived.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class PlaceSearch {
	/**
	 * Scratch space for readLine, which reads a line through it in chunks of at most 300
	 * characters; being static, readLine calls must not overlap.
	 */
	private static char[] lineBuffer = new char[300];
	/**
	 * Set by searchAll before its threads start and read by searchAltergeo and searchWikimapia.
	 */
	private static String radius;
	private static String query;
	/**
	 * Replaced by a new Vector at the start of each public search and returned by it; during
	 * searchAll both search threads add to the same one.
	 */
	private static Vector results;

	/**
	 * Returns a flat Vector with three entries per photo (title, coordinates joined by
	 * Locator.joinCoords, photo URL); radi is the half-width of the search square in metres and
	 * must parse as a number.
	 */
	public static Vector searchPanoramio(String radi) {
		results = null;
		results = new Vector();
		try {
			String url = "";
			double lon = Double.parseDouble(Locator.longitude.trim());
			double lat = Double.parseDouble(Locator.latitude.trim());

			double lon_min, lon_max, lat_min, lat_max;

			// radius in metres, roughly 111300 m per degree
			lon_min = lon - Double.parseDouble(radi) / 111300.0;
			// With radi "1000" each bound moves 1000 / 111300 ≈ 0.00898 degrees, so the box is
			// about 0.018 degrees across; longitude uses the same factor at every latitude.
			lat_min = lat - Double.parseDouble(radi) / 111300.0;
			lon_max = lon + Double.parseDouble(radi) / 111300.0;
			lat_max = lat + Double.parseDouble(radi) / 111300.0;

			// Screens up to 240 pixels wide ask for small photos and wider ones for medium; the
			// two URLs differ only in that size value.
			if (main.instance.weatherForm.getWidth() <= 240) {
				url = "http://www.panoramio.com/map/get_panoramas.php?set=full&from=0&to=25&minx="
						+ lon_min
						+ "&miny="
						+ lat_min
						+ "&maxx="
						+ lon_max
						+ "&maxy="
						+ lat_max
						+ "&size=small&mapfilter=true";
			} else {
				url = "http://www.panoramio.com/map/get_panoramas.php?set=full&from=0&to=25&minx="
						+ lon_min
						+ "&miny="
						+ lat_min
						+ "&maxx="
						+ lon_max
						+ "&maxy="
						+ lat_max
						+ "&size=medium&mapfilter=true";
			}

			HttpConnection c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			// The User-Agent is the platform name plus a random number drawn for each request.
			c.setRequestProperty("User-Agent", System
					.getProperty("microedition.platform")
					+ "/" + Math.abs(Locator.random.nextInt()));
			c.setRequestProperty("Accept-Language", "ru-ru,ru;");
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			InputStream is = c.openInputStream();
			// The whole body is read into memory in 64-byte chunks until read returns -1.
			byte[] bytes = new byte[64];
			int len = 0, offset = 0;
			do {
				len = is.read(bytes, 0, 64);
				if (len != -1)
					bOut.write(bytes, 0, len);
			} while (len != -1);
			is.close();
			c.close();
			byte[] raw = bOut.toByteArray();
			Locator.bytesReceived += raw.length;
			String data = new String(raw, "UTF-8");
			data = PlaceSearch.readLine(new InputStreamReader(
					new ByteArrayInputStream(data.getBytes())));
			// Quotes are stripped so that keys read as photo_title:, latitude:, longitude: and
			// photo_file_url: with their values right after them.
			data = WeatherForecast.replaceAll(data, "\"", "");
			if (data.indexOf("upload_date:") != -1) {
				while (data.indexOf("upload_date:") != -1) {
					// Each pass cuts one photo's text, from just after photo_title: up to the next
					// photo_title: or the end, and drops it from data; the loop stops once no
					// upload_date: is left.
					int top = data.indexOf("photo_title:") + 12;
					int bot = data.indexOf("photo_title:", top + 1);
					if (bot == -1) // the last photo runs to the end of the answer
						bot = data.length();
					String buf = data.substring(top, bot);
					data = data.substring(bot, data.length());
					// The title ends at the first comma, so a title containing a comma keeps only
					// the part before it.
					String title = buf.substring(0, buf.indexOf(","));
					title = title.replace('\n', ' ');
					if (Locator.isEmpty(title))
						title = "";
					results.addElement(title);
					// Each coordinate runs from after its key to the next comma and is trimmed,
					// e.g. latitude:55.75,longitude:37.62 gives "55.75,37.62", which is split
					// again and handed to joinCoords latitude first.
					String buffer = buf
							.substring(
									buf.indexOf("latitude:") + 9,
									buf.indexOf(',',
											buf.indexOf("latitude:") + 9))
							.trim()
							+ ","
							+ buf
									.substring(
											buf.indexOf("longitude:") + 10,
											buf.indexOf(',',
													buf.indexOf("longitude:") + 10))
									.trim();
					String geo[] = WeatherForecast.splitString(buffer, ",");
					buffer = Locator.joinCoords(geo[0], geo[1]);
					results.addElement(buffer);

					String photoUrl = "";
					// The photo URL is likewise cut from after photo_file_url: to the next comma.
					photoUrl = buf.substring(
							buf.indexOf("photo_file_url:") + 15,
							buf.indexOf(',', buf.indexOf("photo_file_url:") + 15))
							.trim();
					if (Locator.isEmpty(photoUrl))
						photoUrl = "";
					results.addElement(photoUrl);
				}
			}
		} catch (Exception e) {
			// On any failure the exception text becomes one more element after the triples already
			// collected, so the size need not be a multiple of three.
			results.addElement(e.toString());
		}
		return results;
	}

	// Reads up to the first '\r', decoding \\uXXXX escapes on the way.
	private static String readLine(InputStreamReader in) throws IOException {
		int position = 0;
		StringBuffer tmpBuffer = new StringBuffer();
		int inChar = -1;
		// Fills the buffer until it is full, the stream ends (-1), a NUL (0) is read or a carriage
		// return is reached; inChar keeps the last value read for the checks below.
		while ((position < lineBuffer.length) && (inChar = in.read()) > 0
				&& inChar != '\r')
			lineBuffer[position++] = (char) inChar;
		// Each pass decodes the filled part of the buffer into tmpBuffer and then refills the
		// buffer, until the line ends.
		while (position > 0) {
			int nProcessedChunkLength = 0, nOffsetToNextTemp = -1;
			while (nProcessedChunkLength < position) {
				if (lineBuffer[nProcessedChunkLength] == '\\') {
					// an escape that may not fit in the buffer is carried over to the next chunk
					if (nProcessedChunkLength >= lineBuffer.length - 6) {
						// With the 300-character buffer this happens for a backslash at index 294
						// or later; decoding of this chunk stops there.
						nOffsetToNextTemp = nProcessedChunkLength;
						break;
					}
					if (lineBuffer[nProcessedChunkLength + 1] == 'u') {
						try {
							String hexCode = new String(lineBuffer,
									nProcessedChunkLength + 2, 4);
							int code = Integer.parseInt(hexCode, 16);
							nProcessedChunkLength += 6;
							tmpBuffer.append(new String(new char[] { (char) code }));
							continue;
						} catch (NumberFormatException ex) {
						}
					}
				}
				tmpBuffer.append(new String(lineBuffer, nProcessedChunkLength, 1));
				nProcessedChunkLength++;
			}
			// A carriage return or end of stream ends the line; otherwise the buffer filled up or
			// a NUL was read, and reading goes on.
			if (inChar == '\r' || inChar < 0)
				break;
			if (nOffsetToNextTemp != -1) {
				// Moves the undecoded tail, from the held-back backslash to the old fill position,
				// to the front so the next read appends after it.
				int nSpaceLeft = position;
				for (position = 0; nOffsetToNextTemp < lineBuffer.length
						&& nOffsetToNextTemp < nSpaceLeft;)
					lineBuffer[position++] = lineBuffer[nOffsetToNextTemp++];
			} else
				position = 0;
			while ((position < lineBuffer.length) && (inChar = in.read()) > 0
					&& inChar != '\r')
				lineBuffer[position++] = (char) inChar;
		}
		// null only when the stream ended with nothing decoded; otherwise the decoded text is
		// returned trimmed.
		if (inChar == -1 && tmpBuffer.length() == 0)
			return null;
		return tmpBuffer.toString().trim();
	}
	
	/**
	 * Runs both place searches at once with radius rad in metres and search text q, and returns
	 * their String[5] arrays in whatever order the two threads add them.
	 */
	public static Vector searchAll(String rad, String q) {
		// Stored before the threads start because both searches read them from these fields.
		radius = rad;
		query = q;
		results = null;
		results = new Vector();

		Thread tAltergeo = new AltergeoThread();
		tAltergeo.start();

		Thread tWikimapia = new WikimapiaThread();
		tWikimapia.start();

		boolean processRunning = true;
		// Spins until neither thread is alive, with no timeout, so the call blocks for as long as
		// the slower search takes.
		while (processRunning) {
			if (!tAltergeo.isAlive() && !tWikimapia.isAlive()) {
				processRunning = false;
			}
		}

		return results;
	}

	/**
	 * Returns, for each item in the feed, its title text and then its description text where
	 * present, so a full feed alternates title and description.
	 */
	public static Vector loadHoroscope() {
		results = null;
		results = new Vector();
		try {
			String url = "";
			url = "http://www.hyrax.ru/cgi-bin/bn_xml5.cgi";

			HttpConnection c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("User-Agent", System
					.getProperty("microedition.platform")
					+ "/" + Math.abs(Locator.random.nextInt()));
			c.setRequestProperty("Accept-Language", "ru-ru,ru;");
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			InputStream is = c.openInputStream();
			byte[] bytes = new byte[128];
			int len = 0, offset = 0;
			do {
				len = is.read(bytes, 0, 128);
				if (len != -1)
					bOut.write(bytes, 0, len);
			} while (len != -1);
			is.close();
			c.close();
			byte[] raw = bOut.toByteArray();
			Locator.bytesReceived += raw.length;
			String data = TextCodec.decode(raw, "UTF-8");
			if (data.indexOf("<item>") != -1) {
				while (data.indexOf("<item>") != -1) {
					// 6 is the length of <item>; adding 7 to the closing tag keeps </item> inside
					// buf, and data is then cut past it.
					int top = data.indexOf("<item>") + 6;
					int bot = data.indexOf("</item>") + 7;
					String buf = data.substring(top, bot);
					data = data.substring(bot, data.length());
					String buffer = "";
					if (buf.indexOf("<title>") != -1) {
						// A missing closing tag makes substring throw, and only that one field is
						// skipped.
						try {
							top = buf.indexOf("<title>") + 7;
							bot = buf.indexOf("</title>");
							buffer = buf.substring(top, bot);
							results.addElement(buffer);
						} catch (Exception e) {

						}
					}
					if (buf.indexOf("<description>") != -1) {
						try {
							top = buf.indexOf("<description>") + 13;
							bot = buf.indexOf("</description>");
							buffer = buf.substring(top, bot);
							results.addElement(buffer);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are printed and the Vector is returned with whatever was gathered before
			// them.
			System.out.println(e.toString());
		}
		return results;
	}
	
	/**
	 * Parses the feed like loadHoroscope but keeps only each item's description; any failure is
	 * swallowed and the partial Vector returned.
	 */
	public static Vector loadShortiki() {
		results = null;
		results = new Vector();
		try {
			String url = "";
			url = "http://shortiki.com/rss.php";

			HttpConnection c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("User-Agent", System
					.getProperty("microedition.platform")
					+ "/" + Math.abs(Locator.random.nextInt()));
			c.setRequestProperty("Accept-Language", "ru-ru,ru;");
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			InputStream is = c.openInputStream();
			byte[] bytes = new byte[128];
			int len = 0, offset = 0;
			do {
				len = is.read(bytes, 0, 128);
				if (len != -1)
					bOut.write(bytes, 0, len);
			} while (len != -1);
			is.close();
			c.close();
			byte[] raw = bOut.toByteArray();
			Locator.bytesReceived += raw.length;
			String data = TextCodec.decode(raw, "UTF-8");
			if (data.indexOf("<item>") != -1) {
				while (data.indexOf("<item>") != -1) {
					int top = data.indexOf("<item>") + 6;
					int bot = data.indexOf("</item>") + 7;
					String buf = data.substring(top, bot);
					data = data.substring(bot, data.length());
					String buffer = "";
					if (buf.indexOf("<description>") != -1) {
						try {
							top = buf.indexOf("<description>") + 13;
							bot = buf.indexOf("</description>");
							buffer = buf.substring(top, bot);
							results.addElement(buffer);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return results;
	}

	/**
	 * Posts a form query and adds one String[5] per place found to results.
	 */
	static void searchAltergeo() {
		try {
			String text = "";
			/*
			 * fields[0] = coords fields[1] = addresses fields[2] = description
			 * fields[3] = name fields[4] = photo
			 */
			int top, bot;

			String url = "http://altergeo.ru/openapi/v1/places/search/";
			text = "";
			// The form body carries the current position, the radius as distance, the query when
			// given, and asks for up to 250 places nearest first.
			text += "lat=" + Locator.latitude;
			text += "&lng=" + Locator.longitude;
			text += "&distance=" + radius;
			if (!query.equals("") && query != null)
				text += "&query=" + Locator.encodeQuery(query);
			text += "&order=distance";
			text += "&limit=250";
			text += "&offset=0";

			HttpConnection c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.POST);
			byte[] rawRequest = null;
			c
					.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
			// Content-Length is the UTF-8 byte count of the body, and both headers are set before
			// the output stream is opened.
			rawRequest = text.getBytes("UTF-8");
			c.setRequestProperty("Content-Length", Integer
					.toString(rawRequest.length));

			OutputStream os = c.openOutputStream();
			os.write(rawRequest);
			os.close();

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			InputStream is = c.openInputStream();
			byte[] bytes = new byte[128];
			int len = 0, offset = 0;
			do {
				len = is.read(bytes, 0, 128);
				if (len != -1)
					bOut.write(bytes, 0, len);
			} while (len != -1);
			is.close();
			c.close();
			byte[] raw = bOut.toByteArray();
			// Synchronized because the Wikimapia thread adds to the same counter at the same time.
			synchronized (Locator.class) { Locator.bytesReceived += raw.length; }
			String data = new String(raw, "UTF-8");
			// CDATA markers are removed so tag contents read as plain text, double spaces become
			// single and <br> becomes a newline.
			data = WeatherForecast.replaceAll(data, "<![CDATA[", "");
			data = WeatherForecast.replaceAll(data, "]]>", "");
			data = WeatherForecast.replaceAll(data, "  ", " ");
			data = WeatherForecast.replaceAll(data, "<br>", "\n");
			if (data.indexOf("<place>") != -1) {
				while (data.indexOf("<place>") != -1) {
					String[] fields = { "", "", "", "", "" };
					// 7 skips <place>, and adding 8 keeps </place> inside buf.
					top = data.indexOf("<place>") + 7;
					bot = data.indexOf("</place>") + 8;
					String buf = data.substring(top, bot);
					data = data.substring(bot, data.length());
					if (buf.indexOf("<title>") != -1) {
						try {
							top = buf.indexOf("<title>") + 7;
							bot = buf.indexOf("</title>");
							fields[3] = buf.substring(top, bot);
						} catch (Exception e1) {
						}
					}
					if (buf.indexOf("<country>") != -1) {
						try {
							// The address is taken from <country> up to </street> and joined as
							// country,city,street; fields[1] is set only once every part has been
							// cut, so a failed cut leaves it empty.
							top = buf.indexOf("<country>") + 9;
							bot = buf.indexOf("</street>");
							String buffer = buf.substring(top, bot);
							String cnt = buffer.substring(0, buffer
									.indexOf("</country>"));
							String sty = cnt
									+ ","
									+ buffer.substring(buffer
											.indexOf("<city>") + 6, buffer
											.indexOf("</city>"));
							fields[1] = sty
									+ ","
									+ buffer.substring(buffer
											.indexOf("<street>") + 8, buffer
											.length());
						} catch (Exception e2) {
						}
					}
					if (buf.indexOf("<about>") != -1) {
						try {
							top = buf.indexOf("<about>") + 7;
							bot = buf.indexOf("</about>");
							fields[2] = buf.substring(top, bot);
						} catch (Exception e3) {
						}
					}
					// Coordinates are stored as raw lat,lng text, without the joinCoords step the
					// other searches use.
					if (buf.indexOf("<lat>") != -1) {
						try {
							top = buf.indexOf("<lat>") + 5;
							bot = buf.indexOf("</lat>");
							String buff = buf.substring(top, bot);
							top = buf.indexOf("<lng>") + 5;
							bot = buf.indexOf("</lng>");
							fields[0] = buff + "," + buf.substring(top, bot);
						} catch (Exception e4) {
						}
					}
					if (buf.indexOf("<image>") != -1) {
						try {
							top = buf.indexOf("<image>") + 7;
							bot = buf.indexOf("</image>");
							fields[4] = buf.substring(top, bot);
						} catch (Exception e4) {
						}
					}
					// Each place is cached under its coordinate string as five lines unless a
					// record already exists; cache errors don't keep the place out of results.
					try {
						if (!WeatherForecast.recordExists(fields[0]))
							WeatherForecast.writeRecord(fields[0], fields[0] + "\n" + fields[1] + "\n"
									+ fields[2] + "\n" + fields[3] + "\n" + fields[4]);
					} catch (Exception e23) {
					}
					// Added even when every field is still empty.
					results.addElement(fields);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Finds places near the current position, fetches each one's details with a second request,
	 * and adds a String[5] only for those inside the radius box.
	 */
	static void searchWikimapia() {
		try {
			String url = "";
			/*
			 * fields[0] = coords fields[1] = addresses fields[2] = description
			 * fields[3] = name fields[4] = photo
			 */
			int top, bot;
			double lon = Double.parseDouble(Locator.longitude.trim());
			double lat = Double.parseDouble(Locator.latitude.trim());
			double lon_min, lon_max, lat_min, lat_max;

			// radius in metres, roughly 111300 m per degree
			lon_min = lon - Double.parseDouble(radius) / 111300.0;
			lat_min = lat - Double.parseDouble(radius) / 111300.0;
			lon_max = lon + Double.parseDouble(radius) / 111300.0;
			lat_max = lat + Double.parseDouble(radius) / 111300.0;

			// Without query text a box request is built; with it, a text search near the position
			// for up to 50 places.
			if (query.equals("")) {
				// the box query is only made when the area is neither too small nor too large
				if ((((lon_max - lon_min) * 10000000)) <= 12100
						|| ((long) Math.abs(((lon_max - lon_min) * (lat_max - lat_min))) * 10000000) >= 14641000000L) {
				} else
					url = "http://api.wikimapia.org/?function=box&lon_min="
							+ lon_min
							+ "&lat_min="
							+ lat_min
							+ "&lon_max="
							+ lon_max
							+ "&lat_max="
							+ lat_max
							+ "&language=ru&key=YOUR_WIKIMAPIA_API_KEY";
			} else
				url = "http://api.wikimapia.org/?function=search&q="
						+ Locator.encodeQuery(query) + "&lat=" + lat + "&lon="
						+ lon + "&count=50"
						+ "&language=ru&key=YOUR_WIKIMAPIA_API_KEY";

			HttpConnection c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("User-Agent", System
					.getProperty("microedition.platform")
					+ "/" + Math.abs(Locator.random.nextInt()));
			c.setRequestProperty("Accept-Language", "ru-ru,ru;");
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			InputStream is = c.openInputStream();
			byte[] bytes = new byte[128];
			int len = 0, offset = 0;
			do {
				len = is.read(bytes, 0, 128);
				if (len != -1)
					bOut.write(bytes, 0, len);
			} while (len != -1);
			is.close();
			c.close();
			byte[] raw = bOut.toByteArray();
			synchronized (Locator.class) { Locator.bytesReceived += raw.length; }
			String data = new String(raw, "UTF-8");
			// A space before > keeps the tag end out of the last attribute, so once quotes are
			// removed a token reads id=123 rather than id=123>.
			data = WeatherForecast.replaceAll(data, "\">", "\" >");
			data = WeatherForecast.replaceAll(data, "\"", "");
			if (data.indexOf("<place ") != -1) {
				boolean s = true;
				while (s) {
					if (data.indexOf("<place") == -1)
						break;
					// 7 skips "<place " so buf starts at the attributes and runs through </place>.
					top = data.indexOf("<place ") + 7;
					bot = data.indexOf("</place>") + 8;
					String buf = data.substring(top, bot);
					data = data.substring(bot, data.length());

					// Attributes are found by splitting on spaces; each token starting with id=
					// triggers one detail request, so n places cost n more requests.
					String[] bufLines = WeatherForecast.splitString(buf, " ");
					for (int j = 0; j < bufLines.length; j++) {
						if (bufLines[j].startsWith("id=") == true) {
							String idPair[] = WeatherForecast.splitString(bufLines[j], "=");
							String placeId = idPair[1];
							try {
								String placeURL = "http://api.wikimapia.org/?function=object&id="
										+ placeId
										+ "&language=ru&key=YOUR_WIKIMAPIA_API_KEY";
								HttpConnection cConnPlace = (HttpConnection) Connector
										.open(placeURL);
								cConnPlace.setRequestMethod(HttpConnection.GET);
								cConnPlace
										.setRequestProperty("User-Agent", System
												.getProperty("microedition.platform")
												+ "/"
												+ Math.abs(Locator.random.nextInt()));
								cConnPlace.setRequestProperty("Accept-Language",
										"ru-ru,ru;");
								ByteArrayOutputStream bOutPlace = new ByteArrayOutputStream();
								InputStream isPlace = cConnPlace
										.openInputStream();
								byte[] bytesPlace = new byte[128];
								int lenPlace = 0;
								do {
									lenPlace = isPlace.read(bytesPlace, 0, 128);
									if (lenPlace != -1)
										bOutPlace.write(bytesPlace, 0, lenPlace);
								} while (lenPlace != -1);
								isPlace.close();
								cConnPlace.close();
								byte[] rawPlace = bOutPlace.toByteArray();
								synchronized (Locator.class) { Locator.bytesReceived += rawPlace.length; }
								String dataPlace = new String(rawPlace, "UTF-8");
								String[] fields = { "", "", "", "", "" };
								if (dataPlace.indexOf("<title>") != -1) {
									try {
										top = dataPlace.indexOf("<title>") + 7;
										bot = dataPlace.indexOf("</title>");
										fields[3] = dataPlace.substring(top, bot);
									} catch (Exception e1) {
									}
								}
								if (dataPlace.indexOf("<country>") != -1) {
									try {
										// The address is cut from <country> to the first </place>
										// and joined as country, state and the text after the
										// inner <place>.
										top = dataPlace.indexOf("<country>");
										bot = dataPlace.indexOf("</place>");
										String buffer = dataPlace.substring(
												top, bot);
										top = buffer.indexOf("<country>") + 9;
										bot = buffer.indexOf("</country>");
										String cnt = buffer.substring(top, bot);
										top = buffer.indexOf("<state>") + 7;
										bot = buffer.indexOf("</state>");
										String sty = cnt + ","
												+ buffer.substring(top, bot);
										top = buffer.indexOf("<place>") + 7;
										bot = buffer.length();
										fields[1] = sty + ","
												+ buffer.substring(top, bot);
									} catch (Exception e2) {
									}
								}
								if (dataPlace.indexOf("<place_local_name>") != -1) {
									try {
										top = dataPlace
												.indexOf("<place_local_name>") + 18;
										bot = dataPlace
												.indexOf("</place_local_name>");
										// fields[2] takes the place's local name; fields[4] stays
										// empty for this source.
										fields[2] = dataPlace.substring(top, bot);
									} catch (Exception e3) {
									}
								}
								if (dataPlace.indexOf("<lat>") != -1) {
									try {
										String buff;
										top = dataPlace.indexOf("<lat>") + 5;
										bot = dataPlace.indexOf("</lat>");
										buff = dataPlace.substring(top, bot);
										top = dataPlace.indexOf("<lon>") + 5;
										bot = dataPlace.indexOf("</lon>");
										fields[0] = buff
												+ ","
												+ dataPlace.substring(top, bot);
									} catch (Exception e4) {
									}
								}
								// Missing or unreadable lat/lon text throws here, and the catch
								// around the request skips only this place.
								String[] geo = WeatherForecast.splitString(fields[0], ",");
								double divLat = Double.parseDouble(geo[0]
										.trim());
								double divLon = Double.parseDouble(geo[1]
										.trim());
								try {
									// Only places strictly inside the box are added, with
									// coordinates passed through joinCoords; text search results
									// are filtered the same way.
									if ((divLon > lon_min)
											&& (divLon < lon_max)
											&& (divLat > lat_min)
											&& (divLat < lat_max)) {
										fields[0] = Locator.joinCoords(geo[0], geo[1]);
										results.addElement(fields);
									}
								} catch (Exception e) {
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
