// Stand-in for the vendor's web service (www.vpnclient.example, www.tos-host.example
// and the updates server), run on 127.0.0.1 for runs and tries.
// drarania reaches it through Java's proxy settings:
//   java stubs/WebService.java PORT FOLDER
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -cp "bin/*:lib/*" Launcher
// /api/q.php, /api/s.php, /api/c.php and /api/register.php are the sign-up API;
// registered accounts are appended to FOLDER/accounts ('email password' a line),
// which stubs/vpn-server.sh accepts. Any other path is served from FOLDER.

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebService {

	private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom random = new SecureRandom();

	// session id -> the captcha code shown for it ("" before c.php was asked)
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private static Path folder;

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		folder = Path.of(args[1]).toAbsolutePath();
		Files.createDirectories(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", WebService::handle);
		server.start();
		System.out.println("web service stand-in on 127.0.0.1:" + args[0] + ", folder " + folder);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		// register.php takes its fields as a form POST
		query.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			switch (path) {
			case "/api/q.php":
				reply(exchange, 200, "text/plain", text(isRegistered(query.get("u")) ? "USER_EXISTS" : "OK"));
				break;
			case "/api/s.php":
				String sid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sid, "");
				reply(exchange, 200, "text/plain", text(sid));
				break;
			case "/api/c.php":
				if (!sessions.containsKey(query.get("sid"))) {
					reply(exchange, 404, "text/plain", text("error:no_sid_provided"));
					break;
				}
				String code = newCode();
				sessions.put(query.get("sid"), code);
				reply(exchange, 200, "image/png", drawCaptcha(code));
				break;
			case "/api/register.php":
				reply(exchange, 200, "text/plain", text(register(query)));
				break;
			default:
				Path file = folder.resolve(path.substring(1)).normalize();
				if (file.startsWith(folder) && Files.isRegularFile(file))
					reply(exchange, 200, path.endsWith(".html") ? "text/html" : "application/octet-stream", Files.readAllBytes(file));
				else
					reply(exchange, 404, "text/plain", text("not found"));
			}
		} finally {
			exchange.close();
		}
	}

	private static synchronized String register(Map<String, String> query) throws IOException {
		String sid = query.get("sid");
		if (sid == null || !sessions.containsKey(sid))
			return "error:no_sid_provided";
		// a code is good for one try
		String code = sessions.remove(sid);
		if (code.isEmpty() || !code.equalsIgnoreCase(query.get("code")))
			return "error:captcha";
		String email = query.get("email"), password = query.get("password");
		if (email == null || password == null || isRegistered(email))
			return "error:user";
		Files.writeString(folder.resolve("accounts"), email + " " + password + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.out.println("registered " + email + " (client " + query.get("client") + " " + query.get("version") + ")");
		return "OK";
	}

	private static boolean isRegistered(String email) throws IOException {
		Path accounts = folder.resolve("accounts");
		if (email == null || !Files.exists(accounts))
			return false;
		for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
			if (line.split(" ", 2)[0].equalsIgnoreCase(email))
				return true;
		}
		return false;
	}

	private static String newCode() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++)
			code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		return code.toString();
	}

	private static byte[] drawCaptcha(String code) throws IOException {
		BufferedImage image = new BufferedImage(279, 99, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i < 12; i++)
			g.drawLine(random.nextInt(279), random.nextInt(99), random.nextInt(279), random.nextInt(99));
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 42));
		for (int i = 0; i < code.length(); i++)
			g.drawString(String.valueOf(code.charAt(i)), 30 + i * 45, 60 + random.nextInt(20));
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
