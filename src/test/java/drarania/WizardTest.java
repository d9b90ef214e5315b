package drarania;

import static drarania.Gui.all;
import static drarania.Gui.find;
import static drarania.Gui.lang;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The sign-up wizard against the test's own web service, reached through
 * Java's proxy settings as the real one is. Its captcha code is "K7ZQ2".
 */
class WizardTest {

	private static HttpServer service;
	private static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static boolean tosDown, registerDown;

	@BeforeAll
	static void startService() throws Exception {
		service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/", WizardTest::answer);
		service.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
	}

	@AfterAll
	static void stop() {
		Gui.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		service.stop(0);
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		// the URL, then the form a POST sends
		String uri = (exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).trim();
		requests.add(uri);
		String type = "text/plain", body = "OK";
		if (uri.contains("/api/register.php") && registerDown)
			body = null;
		if (uri.contains("/api/q.php?u=taken@example.com"))
			body = "USER_EXISTS";
		else if (uri.contains("/api/s.php"))
			body = "sid" + requests.size();
		else if (uri.contains("/api/register.php ") && !uri.contains("code=K7ZQ2&"))
			body = "error:captcha";
		else if (uri.endsWith("/tos.html"))
			body = tosDown ? null : "<html><body>Terms of the service</body></html>";
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		if (uri.contains("/api/c.php")) {
			type = "image/png";
			bytes = Files.readAllBytes(new File("ui/main16x16.png").toPath());
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static boolean asked(String request) {
		for (String uri : requests) {
			if (uri.contains(request))
				return true;
		}
		return false;
	}

	@BeforeEach
	void startAtTheRegisterForm() throws Exception {
		requests.clear();
		tosDown = registerDown = false;
		Gui.fresh("sys.configFile drarania.ovpn.template", "sys.updates disabled");
		Drarania.start();
		Gui.click(Drarania.getOnDisplayShell(), lang("dialog.welcome.getaccount"));
	}

	// Fills the register form and returns its Next button.
	private static Button register(String email, String password, String confirm) {
		List<Text> fields = all(Drarania.getOnDisplayShell(), Text.class);
		fields.get(0).setText(email);
		fields.get(1).setText(password);
		fields.get(2).setText(confirm);
		return find(Drarania.getOnDisplayShell(), Button.class, lang("dialog.button.next"));
	}

	private static boolean showsCaptcha(Shell shell) {
		for (Label label : all(shell, Label.class)) {
			if (label.getImage() != null)
				return true;
		}
		return false;
	}

	@Test
	void theWizardRegistersAndLeadsToTheMainWindow() {
		assertFalse(register("new@example.com", "pw1", "pw2").getEnabled());
		Button next = register("new@example.com", "pw1", "pw1");
		assertTrue(next.getEnabled());
		all(Drarania.getOnDisplayShell(), Text.class).get(1).setText("pw3");
		assertFalse(next.getEnabled());
		all(Drarania.getOnDisplayShell(), Text.class).get(1).setText("pw1");
		assertTrue(next.getEnabled());
		Gui.select(next);
		assertTrue(asked("http://www.vpnclient.example/api/q.php?u=new@example.com"));
		assertTrue(asked("http://www.tos-host.example/tos.html"));

		Gui.click(Drarania.getOnDisplayShell(), lang("dialog.button.accept"));
		Shell captcha = Drarania.getOnDisplayShell();
		assertTrue(showsCaptcha(captcha));
		find(captcha, Text.class, null).setText("K7ZQ2");
		Gui.click(captcha, lang("dialog.button.next"));
		// the account's fields are posted, so none is in the URL
		assertTrue(asked("http://www.vpnclient.example/api/register.php code=K7ZQ2&sid=sid"));
		assertTrue(asked("&email=new%40example.com&password=pw1&tos=yes&client=LINUX&version=2.6.6"));

		Shell congrats = Drarania.getOnDisplayShell();
		assertTrue(find(congrats, Label.class, lang("dialog.congrats.text")) != null);
		Gui.click(congrats, lang("dialog.button.next"));
		assertTrue(Drarania.getSwtFrame().isVisible());
	}

	@Test
	void anInvalidEmailAndARegisteredOneAreRefused() {
		Shell form = Drarania.getOnDisplayShell();
		int messageBoxes = Gui.messageBoxes;
		Gui.closeMessageBox();
		Gui.select(register("not an email", "pw", "pw"));
		assertEquals(messageBoxes + 1, Gui.messageBoxes);
		assertTrue(requests.isEmpty());

		Gui.closeMessageBox();
		Gui.select(register("taken@example.com", "pw", "pw"));
		assertEquals(messageBoxes + 2, Gui.messageBoxes);
		assertTrue(asked("/api/q.php?u=taken@example.com"));
		assertFalse(asked("tos.html"));
		assertTrue(form == Drarania.getOnDisplayShell() && form.isVisible());
	}

	@Test
	void aWrongCaptchaCodeWarnsAndFetchesANewImageAndAFailedRequestWarns() {
		Gui.select(register("new@example.com", "pw", "pw"));
		Gui.click(Drarania.getOnDisplayShell(), lang("dialog.button.accept"));
		Shell captcha = Drarania.getOnDisplayShell();
		find(captcha, Text.class, null).setText("WRONG");
		requests.clear();
		int messageBoxes = Gui.messageBoxes;
		Gui.closeMessageBox();
		Gui.click(captcha, lang("dialog.button.next"));

		assertEquals(messageBoxes + 1, Gui.messageBoxes);
		assertTrue(requests.get(0).contains("/api/register.php code=WRONG&"));
		assertTrue(requests.get(1).endsWith("/api/s.php"));
		assertTrue(requests.get(2).endsWith("/api/c.php?sid=sid2"));
		assertTrue(captcha == Drarania.getOnDisplayShell() && showsCaptcha(captcha));

		// a request that fails registers nothing, so the congratulations do not follow
		registerDown = true;
		find(captcha, Text.class, null).setText("K7ZQ2");
		Gui.closeMessageBox();
		Gui.click(captcha, lang("dialog.button.next"));
		assertEquals(messageBoxes + 2, Gui.messageBoxes);
		assertTrue(captcha == Drarania.getOnDisplayShell() && captcha.isVisible());
	}

	@Test
	void theLocalTermsAreShownWhenTheServiceIsDownAndRejectReturnsToTheWelcomeScreen() {
		tosDown = true;
		Gui.select(register("new@example.com", "pw", "pw"));
		Shell tos = Drarania.getOnDisplayShell();
		assertEquals("file://" + new File("lib/tos.html").getAbsolutePath(), find(tos, Browser.class, null).getUrl());

		Gui.click(tos, lang("dialog.button.reject"));
		assertTrue(tos.isDisposed());
		assertTrue(find(Drarania.getOnDisplayShell(), Label.class, lang("dialog.welcome.text")) != null);
	}
}
