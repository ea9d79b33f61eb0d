// A stand-in for the app's servers, which can't be reached here: the feeds FeedServer answers,
// built from the files in stubs/data.
package stubs;

import java.io.File;
import java.time.Month;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Feeds {
	static final String DIR = "stubs/data/";
	static final String IMG = "https://app.listings.example/img/";
	static final String WEBSER = "https://app.listings.example/agent/upload/";

	/** A record: its attributes and plain child elements by name, texts in two languages as name.en and name.zh. */
	static class Rec extends HashMap<String, String> {
		/** name's text, null when the record has no such field. */
		String v(String name, boolean en) {
			String s = get(name + (en ? ".en" : ".zh"));
			return s != null ? s : get(name);
		}
		/** name's text, "" when the record has no such field. */
		String t(String name, boolean en) {
			String s = v(name, en);
			return s != null ? s : "";
		}
		double num(String name) {
			return containsKey(name) ? Double.parseDouble(get(name)) : -1;
		}
	}

	final List<Rec> listings, districts, branches, agents, labels, trans, newtrans, projects;
	/** Photos uploaded to each listing (upload_photo.php), kept while the server runs. */
	final Map<String, List<byte[]>> uploads = new ConcurrentHashMap<>();

	Feeds() throws Exception {
		listings = load("listings.xml", "listing");
		districts = load("listings.xml", "district");
		branches = load("listings.xml", "branch");
		agents = load("agents.xml", "agent");
		labels = load("agents.xml", "labels");
		trans = load("transactions.xml", "tran");
		newtrans = load("newtransactions.xml", "tran");
		projects = load("firsthand.xml", "project");
	}

	static List<Rec> load(String file, String tag) throws Exception {
		NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DIR + file)).getElementsByTagName(tag);
		List<Rec> list = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			Rec r = new Rec();
			NamedNodeMap at = e.getAttributes();
			for (int j = 0; j < at.getLength(); j++) r.put(at.item(j).getNodeName(), at.item(j).getNodeValue());
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (!(c instanceof Element)) continue;
				Element ce = (Element) c;
				if (ce.hasAttribute("en")) {
					r.put(ce.getTagName() + ".en", ce.getAttribute("en"));
					r.put(ce.getTagName() + ".zh", ce.getAttribute("zh"));
				} else r.put(ce.getTagName(), ce.getTextContent().trim());
			}
			list.add(r);
		}
		return list;
	}

	static Rec find(List<Rec> list, String key, String value) {
		for (Rec r : list) if (r.get(key).equals(value)) return r;
		return null;
	}

	/** An answer in XML; a field the record lacks (null) is left out, one the data gives blank is sent as an empty element. */
	static class Xml {
		final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		Xml open(String tag) { b.append('<').append(tag).append(">\n"); return this; }
		Xml close(String tag) { b.append("</").append(tag).append(">\n"); return this; }
		Xml f(String tag, Object value) {
			if (value == null) return this;
			String s = value.toString();
			b.append('<').append(tag).append('>').append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</").append(tag).append(">\n");
			return this;
		}
		public String toString() { return b.toString(); }
	}

	static double q(Map<String, String> q, String key) {
		try {
			return Double.parseDouble(q.get(key));
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	/** A value inside the bounds given; a record without the value matches no bound. */
	static boolean range(double v, Map<String, String> q, String lo, String hi) {
		double l = q(q, lo), h = q(q, hi);
		if (Double.isNaN(l) && Double.isNaN(h)) return true;
		return v >= 0 && (Double.isNaN(l) || v >= l) && (Double.isNaN(h) || v <= h);
	}

	static boolean has(Map<String, String> q, String key) {
		return q.containsKey(key) && !q.get(key).isEmpty();
	}

	static boolean names(Rec r, String text, String... fields) {
		String t = text.toLowerCase();
		for (String f : fields)
			if (r.t(f, true).toLowerCase().contains(t) || r.t(f, false).toLowerCase().contains(t)) return true;
		return false;
	}

	static <T> List<T> page(List<T> list, Map<String, String> q) {
		int start = has(q, "start") ? Integer.parseInt(q.get("start")) : 0;
		int count = has(q, "count") ? Integer.parseInt(q.get("count")) : 20;
		start = Math.max(0, Math.min(start, list.size()));
		return list.subList(start, Math.min(list.size(), start + count));
	}

	String district(String code, boolean en) {
		Rec d = find(districts, "code", code);
		return d == null ? null : d.get(en ? "en" : "zh");
	}

	static String price(double p, boolean en) {
		return en ? String.format("$%.2fM", p / 100) : String.format("$%,d萬", (long) p);
	}

	// ---- listings

	List<String[]> photos(Rec l) {
		List<String[]> p = new ArrayList<>();
		String ref = l.get("ref");
		for (int i = 1; i <= Integer.parseInt(l.get("photos")); i++)
			p.add(new String[] { IMG + ref + "_" + i + "_tn.png", IMG + ref + "_" + i + ".png" });
		List<byte[]> up = uploads.getOrDefault(ref, new ArrayList<>());
		for (int i = 1; i <= up.size(); i++) p.add(new String[] { IMG + "upload/" + ref + "_" + i + ".jpg", IMG + "upload/" + ref + "_" + i + ".jpg" });
		return p;
	}

	static String address(Rec l, boolean en) {
		return en ? l.t("block", true) + ", " + l.t("building", true) : l.t("building", false) + l.t("block", false);
	}

	static String blockNo(Rec l, boolean en) {
		String unit = l.t("unit", en);
		if (unit.isEmpty()) return l.v("block", en);
		return en ? l.t("block", true) + ", Flat " + unit : l.t("block", false) + unit + "室";
	}

	boolean matches(Rec l, Map<String, String> q) {
		if (has(q, "district") && !q.get("district").equalsIgnoreCase(l.get("district"))) return false;
		// price1/price2 come in millions: the English form asks in millions, the others in HK$10,000
		// divided by 100 (and price1=0.001 means "for sale")
		if (!range(l.num("price") < 0 ? -1 : l.num("price") / 100, q, "price1", "price2")) return false;
		if (!range(l.num("rent"), q, "rent1", "rent2")) return false;
		if (has(q, "usage") && !q.get("usage").equalsIgnoreCase(l.get("usage"))) return false;
		if (has(q, "bldg") && !names(l, q.get("bldg").trim(), "building", "estate")) return false;
		if (has(q, "room") && !q.get("room").equals(l.get("rooms"))) return false;
		if (!range(l.num("saleable"), q, "saleable1", "saleable2")) return false;
		if (!range(l.num("gross"), q, "area1", "area2")) return false;
		if ("1".equals(q.get("greenform")) && !"Y".equals(l.get("greenform"))) return false;
		if (has(q, "agent") && !q.get("agent").equals(l.get("agent"))) return false;
		return true;
	}

	String search(Map<String, String> q, boolean en) {
		List<Rec> found = new ArrayList<>();
		for (Rec l : listings) if (matches(l, q)) found.add(l);
		Xml x = new Xml().open("results");
		for (Rec l : page(found, q)) {
			List<String[]> p = photos(l);
			x.open("result").f("ref", l.get("ref")).f("thumbnail", p.isEmpty() ? null : p.get(0)[0]).f("address", address(l, en))
				.f("gross", l.get("gross")).f("saleable", l.get("saleable")).f("price", l.get("price")).f("floor", l.v("floor", en))
				.f("rent", l.get("rent")).f("update", l.get("update")).f("stockno", l.get("stockno")).f("cestate", l.v("estate", en))
				.f("greenform", l.get("greenform")).f("hosprice", l.get("hosprice"))
				.f("isvideo", l.get("video").equals("0") ? "0" : "1").f("isvr", l.get("vr").equals("0") ? "0" : "1").close("result");
		}
		return x.close("results").toString();
	}

	String detail(String ref, boolean en) {
		Xml x = new Xml().open("detail");
		Rec l = find(listings, "ref", ref == null ? "" : ref);
		if (l == null) return x.close("detail").toString();
		Rec br = find(branches, "sysid", l.get("sysid"));
		double price = l.num("price"), rent = l.num("rent"), gross = l.num("gross"), saleable = l.num("saleable");
		x.open("item").f("ref", ref).f("stockno", l.get("stockno")).f("webser", WEBSER).f("sysid", l.get("sysid"))
			.f("cbranch", br.get(en ? "en" : "zh")).f("update", l.get("update"))
			.f("usage", l.get("usage").equals("V") ? (en ? "Village House" : "村屋") : (en ? "Residential" : "住宅"))
			.f("dcode", l.get("district")).f("district", district(l.get("district"), en))
			.f("street", l.v("street", true)).f("cstreet", l.v("street", false)).f("building", l.v("building", true)).f("cbuilding", l.v("building", false))
			.f("floor", l.v("floor", en)).f("block_no", blockNo(l, en)).f("gross", l.get("gross")).f("saleable", l.get("saleable"))
			.f("price", l.get("price")).f("hosprice", l.get("hosprice")).f("greenform", l.get("greenform"));
		if (price >= 0 && gross > 0) x.f("unitpriceg", Math.round(price * 10000 / gross));
		if (price >= 0 && saleable > 0) x.f("unitprices", Math.round(price * 10000 / saleable));
		x.f("rent", l.get("rent"));
		if (rent >= 0 && gross > 0) x.f("unitrentg", String.format("%.2f", rent / gross));
		if (rent >= 0 && saleable > 0) x.f("unitrents", String.format("%.2f", rent / saleable));
		x.f("op", l.get("op")).f("le", l.get("le"));
		// the listing's agent, a second agent if any, then the branch
		List<String[]> contacts = new ArrayList<>();
		for (String id : new String[] { l.get("agent"), l.get("coagent") }) {
			Rec a = id == null ? null : find(agents, "usrid", id);
			if (a != null) contacts.add(new String[] { a.v("name", en), a.get("mobile") });
		}
		contacts.add(new String[] { br.get(en ? "en" : "zh"), br.get("tel") });
		for (int i = 0; i < contacts.size(); i++) x.f("contact" + (i + 1), contacts.get(i)[0]).f("tel" + (i + 1), contacts.get(i)[1]);
		x.f("facing", l.v("facing", en)).f("layout", l.v("layout", en)).f("decoration", l.v("decoration", en)).f("rooms", l.get("rooms"));
		if (saleable > 0 && gross > 0) x.f("urate", Math.round(saleable * 100 / gross) + "%");
		x.f("remark", l.v("remark", en)).f("relatename", l.v("estate", en)).f("staticmap", IMG + "map_" + ref + ".png")
			.f("latitude", l.get("latitude")).f("longitude", l.get("longitude"));
		for (String[] p : photos(l)) x.f("tnphoto", p[0]).f("largephoto", p[1]);
		if (!l.get("vr").equals("0")) x.f("vr_url", "https://app.listings.example/vr/" + ref + ".html").f("vr_thumbnail", IMG + ref + "_vr.png");
		if (!l.get("video").equals("0")) x.f("video_url", "https://app.listings.example/video/" + ref + ".html").f("video_thumbnail", IMG + ref + "_video.png");
		// the latest transactions in the same building, as many as the detail screen has rows for
		int rows = 0;
		for (Rec t : trans) {
			if (rows == 5) break;
			if (!t.t("building", true).equals(l.t("building", true))) continue;
			rows++;
			x.open("tran_item").f("tran_ref", t.get("ref")).f("tran_input", t.get("date")).f("tran_address", tranAddress(t, en))
				.f("tran_floor", t.get("floor")).f("tran_blockno", t.get("block_no")).f("tran_price", t.get("price"))
				.f("tran_gross", t.get("gross")).f("tran_year", t.get("date").substring(0, 4)).close("tran_item");
		}
		return x.close("item").close("detail").toString();
	}

	// ---- agents

	String label(String lang, String which) {
		Rec r = find(labels, "lang", lang.toLowerCase());
		return (r != null ? r : labels.get(1)).get(which);
	}

	Xml agent(Xml x, String tag, Rec a, String lang) {
		return x.open(tag).f("sno", a.get("sno")).f("engname", a.v("name", true)).f("post", label(lang, "tel") + a.get("mobile"))
			.f("email", label(lang, "email") + a.get("email")).f("licno", a.get("licno")).f("usrid", a.get("usrid"))
			.f("isagent", a.get("isagent")).f("pic1", "https://app.property.hk/img/agent_" + a.get("usrid") + ".png").close(tag);
	}

	String agentList(Map<String, String> q, String lang) {
		Xml x = new Xml().open("results");
		for (Rec a : page(agents, q)) agent(x, "result", a, lang);
		return x.close("results").toString();
	}

	String agentLogin(String pwd) {
		Xml x = new Xml().open("login");
		Rec a = pwd == null || pwd.isEmpty() ? null : find(agents, "password", pwd);
		if (a != null)
			x.open("agent").f("usrid", a.get("usrid")).f("chiname", a.v("name", false)).f("engname", a.v("name", true))
				.f("licno", a.get("licno")).f("mobile", a.get("mobile")).f("email", a.get("email")).close("agent");
		return x.close("login").toString();
	}

	String adminPassword(String sysid) {
		Rec b = find(branches, "sysid", sysid == null ? "" : sysid);
		return b == null ? null : b.get("adminpassword");
	}

	// ---- home

	String home(boolean en, String lang) {
		Xml x = new Xml().open("home");
		// slots 0-5: the agents' tiles (Chinese and English name as the captions)
		for (Rec a : agents)
			x.open("item").f("ref", a.get("usrid")).f("building", a.v("name", false)).f("district", a.v("name", true)).f("gross", " ")
				.f("price", " ").f("hosprice", " ").f("greenform", "N").f("remark", " ").f("subtitle", " ")
				.f("thumbnail", "https://app.property.hk/img/agent_" + a.get("usrid") + ".png").close("item");
		// slots 6-8: the featured listings
		for (Rec l : listings) {
			if (!"1".equals(l.get("featured"))) continue;
			x.open("item").f("ref", l.get("ref")).f("building", l.v("building", en)).f("district", district(l.get("district"), en))
				.f("gross", l.get("gross") + (en ? " sq ft" : "呎")).f("price", l.containsKey("price") ? price(l.num("price"), en) : " ")
				.f("hosprice", l.containsKey("hosprice") ? price(l.num("hosprice"), en) : " ")
				.f("greenform", l.getOrDefault("greenform", "N")).f("remark", l.v("remark", en)).f("subtitle", l.v("subtitle", en))
				.f("thumbnail", photos(l).get(0)[0]).close("item");
		}
		for (Rec a : agents) agent(x, "agentitem", a, lang);
		for (Rec p : projects)
			x.open("itemfh").f("ref", p.get("ref")).f("building", p.v("name", false)).f("ebuilding", p.v("name", true))
				.f("thumbnail", "https://app.example/img/fh_" + p.get("ref") + ".png").close("itemfh");
		return x.close("home").toString();
	}

	// ---- transactions

	static String tranAddress(Rec t, boolean en) {
		return en ? t.t("building", true) + ", " + t.t("street", true) : t.t("street", false) + t.t("building", false);
	}

	static int month(String s) {
		s = s.trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		for (Month m : Month.values())
			if (s.length() >= 3 && m.name().startsWith(s.toUpperCase())) return m.getValue();
		return -1;
	}

	String tranSearch(Map<String, String> q, boolean en) {
		List<Rec> found = new ArrayList<>();
		for (Rec t : trans) {
			if (has(q, "district") && !q.get("district").equalsIgnoreCase(t.get("district"))) continue;
			if (has(q, "usage") && !q.get("usage").equalsIgnoreCase(t.get("usage"))) continue;
			if (has(q, "bldg") && !names(t, q.get("bldg").trim(), "building", "street")) continue;
			if (!range(t.num("gross"), q, "area1", "area2")) continue;
			if (has(q, "yr") && !t.get("date").startsWith(q.get("yr").trim() + "-")) continue;
			if (has(q, "mth") && month(q.get("mth")) != Integer.parseInt(t.get("date").substring(5, 7))) continue;
			found.add(t);
		}
		Xml x = new Xml().open("results");
		for (Rec t : page(found, q))
			x.open("result").f("ref", t.get("ref")).f("year", t.get("date").substring(0, 4)).f("input", t.get("date"))
				.f("district", district(t.get("district"), en)).f("address", tranAddress(t, en)).f("gross", t.get("gross"))
				.f("price", t.get("price")).f("floor", t.get("floor")).f("block_no", t.get("block_no")).close("result");
		return x.close("results").toString();
	}

	String tranpSearch(Map<String, String> q, boolean en) {
		List<Rec> found = new ArrayList<>();
		for (Rec t : newtrans) {
			if (has(q, "district") && !q.get("district").equalsIgnoreCase(t.get("district"))) continue;
			if (has(q, "lstype") && !q.get("lstype").equalsIgnoreCase(t.get("lstype"))) continue;
			if (has(q, "bldg") && !names(t, q.get("bldg").trim(), "building", "street")) continue;
			found.add(t);
		}
		Xml x = new Xml().open("results");
		for (Rec t : page(found, q)) {
			double p = t.num("price");
			String desc = t.get("lstype").equals("L")
				? (en ? "Leased at " : "租出 ") + String.format("$%,d", (long) p) + (en ? " a month" : "/月")
				: (en ? "Sold at " : "成交 ") + price(p, en);
			if (t.containsKey("gross")) desc += (en ? ", " + t.get("gross") + " sq ft" : "，" + t.get("gross") + "呎");
			x.open("result").f("ref", t.get("ref")).f("idate", t.get("date")).f("district", district(t.get("district"), en))
				.f("address", tranAddress(t, en)).f("desc", desc).close("result");
		}
		return x.close("results").toString();
	}

	String tranpDetail(String ref, boolean en) {
		Xml x = new Xml().open("detail");
		Rec t = find(trans, "ref", ref == null ? "" : ref);
		if (t == null) t = find(newtrans, "ref", ref == null ? "" : ref);
		if (t == null) return x.close("detail").toString();
		double p = t.num("price"), gross = t.num("gross"), net = t.num("net");
		double scale = t.get("lstype").equals("L") ? 1 : 10000;
		String usage = t.get("usage").equals("P") ? (en ? "Car Park" : "車位") : (en ? "Residential" : "住宅");
		x.open("item").f("ref", t.get("ref")).f("idate", t.get("date")).f("input", t.get("input")).f("nature", t.v("nature", en))
			.f("usage", usage).f("district", district(t.get("district"), en)).f("street", t.v("street", true)).f("cstreet", t.v("street", false))
			.f("building", t.v("building", true)).f("cbuilding", t.v("building", false)).f("caddress", tranAddress(t, false))
			.f("eaddress", tranAddress(t, true)).f("floor", t.get("floor")).f("block_no", t.get("block_no")).f("gross", t.get("gross"))
			.f("net", t.get("net")).f("lstype", t.get("lstype")).f("price", t.get("price"));
		if (gross > 0) x.f("unitpriceg", Math.round(p * scale / gross));
		if (net > 0) x.f("unitpricen", Math.round(p * scale / net));
		x.f("op", t.get("op")).f("le", t.get("le")).f("facing", t.v("facing", en)).f("layout", t.v("layout", en))
			.f("decoration", t.v("decoration", en)).f("remark1", t.v("remark1", en)).f("remark2", t.v("remark2", en))
			.f("source", t.v("source", false)).f("esource", t.v("source", true));
		return x.close("item").close("detail").toString();
	}
}
