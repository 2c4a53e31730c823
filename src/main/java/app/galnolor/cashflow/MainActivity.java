/*
 * Hosts the Capacitor bridge activity. It registers native plugins before the bridge starts, turns
 * off autofill and form saving on the WebView, pads the window root for system bars and the
 * keyboard, and sends the back button through a JavaScript hook on the page. Each incoming intent,
 * at creation and in onNewIntent, goes through handleIntent. That method handles push, alarm
 * and widget extras only when the intent carries the random per-install token from tok, and strips
 * them otherwise. The static visible flag can be read without an instance of the activity.
 */
package app.galnolor.cashflow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
	/** true, пока активность на экране (между onResume и onPause). */
	static volatile boolean visible = false;

	@Override
	public void onResume() { super.onResume(); visible = true; }

	@Override
	public void onPause() { visible = false; super.onPause(); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Плагины регистрируются до super.onCreate.
		registerPlugin(PwOcrPlugin.class);
		registerPlugin(PwBillingPlugin.class);
		registerPlugin(PwSoundPlugin.class);
		registerPlugin(PwAlarm.class);
		super.onCreate(savedInstanceState);
		// API 26+: отключаем у WebView автозаполнение и сохранение данных форм.
		try { if (Build.VERSION.SDK_INT >= 26 && getBridge() != null && getBridge().getWebView() != null) { WebView wv = getBridge().getWebView(); wv.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); wv.getSettings().setSaveFormData(false); } } catch (Throwable ignored) {}

		// The launch intent is handled after super.onCreate, because the alarm branch fires a
		// window event through getBridge().
		handleIntent(getIntent());

		// Окно рисуется под системными панелями; корню ставим отступы панелей,
		// а снизу - высоту клавиатуры, когда она видна.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		View root = getWindow().getDecorView();
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
			int types = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
			Insets sb = insets.getInsets(types);
			Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
			boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

			// When the keyboard shows, the bottom padding is the larger of the keyboard and bar
			// insets. For example, a keyboard of 800 and a navigation bar of 48 give 800; with the
			// keyboard hidden the padding is 48.
			v.setPadding(sb.left, sb.top, sb.right, imeVisible ? Math.max(ime.bottom, sb.bottom) : sb.bottom);

			// Потомкам отдаём нулевые отступы, чтобы они не учитывались дважды.
			return new WindowInsetsCompat.Builder(insets)
					.setInsets(types, Insets.of(0, 0, 0, 0))
					.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 0))
					.build();
		});
		// Asks for a first insets pass so the padding applies without waiting for some other
		// layout change.
		ViewCompat.requestApplyInsets(root);

		// «Назад»: сначала спрашиваем фронт (window.pwNativeBack):
		// 'done' - обработано, 'root' - сворачиваем, иначе история WebView.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
				// With no WebView, the task moves to the background instead of the activity
				// finishing.
				if (wv == null) { moveTaskToBack(true); return; }
				// The result arrives JSON-encoded and asynchronously, so a returned string comes
				// back in quotes. A value of 'none', or any unknown value, falls through to WebView
				// history.
				wv.evaluateJavascript(
					"(function(){try{return typeof window.pwNativeBack==='function'?"+
					"String(window.pwNativeBack()):'none'}catch(e){return 'none'}})()",
					new ValueCallback<String>() {
						@Override public void onReceiveValue(String r) {
							String res = (r == null) ? "" : r.replace("\"", "");
							if ("done".equals(res)) return;
							if ("root".equals(res)) { moveTaskToBack(true); return; }
							if (wv.canGoBack()) { wv.goBack(); return; }
							moveTaskToBack(true);
						}
					});
			}
		});
	}

	/* Случайный токен приложения, которым помечаются собственные интенты. */
	static synchronized String tok(Context ctx) {
		// The token lives under key "t". The method is synchronized so that two first calls in
		// this process cannot each create and store a different token.
		SharedPreferences p = ctx.getSharedPreferences("pw533", Context.MODE_PRIVATE);
		String t = p.getString("t", "");
		if (t.isEmpty()) {
			byte[] b = new byte[16];
			new SecureRandom().nextBytes(b);
			StringBuilder sb = new StringBuilder();
			// Formatting each byte with %02x gives two hex digits even for negative bytes, so 16
			// bytes always become 32 characters.
			for (int i = 0; i < 16; i++) sb.append(String.format(Locale.ROOT, "%02x", b[i]));
			t = sb.toString();
			p.edit().putString("t", t).apply();
		}
		return t;
	}

	static boolean ours(Context ctx, Intent i) {
		try {
			// A null intent or a missing extra gives false. Any exception while reading
			// preferences also gives false.
			return i != null && tok(ctx).equals(i.getStringExtra(TOK_EXTRA));
		} catch (Exception e) {
			return false;
		}
	}

	static final String TOK_EXTRA = "pw533t";

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the already running activity is checked the same way as the
		// launch intent.
		handleIntent(intent);
	}

	/**
	 * У чужих интентов (без нашего токена) снимаются экстры тапа;
	 * свои разбираются: пуш, будильник, действие виджета.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null && !ours(this, intent)) {
			try {
				intent.removeExtra(PwPush.EXTRA);
				intent.removeExtra("pw_alarm418");
				intent.removeExtra(PwWidget.EXTRA);
			} catch (Exception ignore) {}
			return;
		}
		// A null intent also reaches this call, because only non-null foreign intents are rejected
		// above.
		PwPush.keepTap(this, intent);
		// Тап по будильнику: событие open и, если это не выбор, снятие звонка
		// с номером из пути URI интента.
		try {
			final String task = (intent != null) ? intent.getStringExtra("pw_alarm418") : null;
			if (task != null && !task.isEmpty()) {
				JSONObject ev = new JSONObject();
				try {
					ev.put("task", task);
					ev.put("ws", String.valueOf(intent.getStringExtra("pw_alarm418_ws")));
					final boolean choose = intent.getBooleanExtra("pw_alarm418_choose", false);
					PwAlarm.event(this, ev, "open", 0L, choose);
					try {
						if (getBridge() != null) getBridge().triggerWindowJSEvent("pw462open");
					} catch (Throwable ignore) {}
					// Removing the extra means a later pass over the same Intent object skips the
					// alarm branch.
					intent.removeExtra("pw_alarm418");
					if (!choose) try {
						Uri uri = intent.getData();
						String[] parts = (uri != null) ? uri.getPath().split("/") : new String[0];
						// The number is the first path segment: "/7" splits into ["", "7"] and
						// gives 7. A missing path segment gives 0, which skips clearing, and a
						// non-numeric segment throws an exception that is caught.
						int id = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
						if (id != 0 && !PwAlarm.isPostponed(this, id)) PwAlarm.clearRing(this, id);
					} catch (Exception e) {}
				} catch (Throwable ignore) {}
			}
		} catch (Throwable ignore) {}
		// Действие виджета сохраняется вместе со временем тапа.
		try {
			final String w = (intent != null) ? intent.getStringExtra(PwWidget.EXTRA) : null;
			if (w != null && !w.isEmpty()) {
				// Saves the action with a millisecond timestamp; a later tap overwrites both
				// values.
				getSharedPreferences(PwWidget.PREFS, MODE_PRIVATE).edit()
					.putString("take", w).putLong("takeAt", System.currentTimeMillis()).apply();
				intent.removeExtra(PwWidget.EXTRA);
			}
		} catch (Exception ignore) {}
	}
}
