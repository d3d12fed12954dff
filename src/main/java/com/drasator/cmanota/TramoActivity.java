/*
 * Shows one stage. The stage is reloaded and the whole screen rebuilt in pintar on every onResume
 * and on each rotation. pintar builds the header, the frame buttons through Marco.armar, the data
 * row, the map with zoom buttons, the altitude view and a note list. The map reports the area it
 * shows through alVer, which calls pintarZona to refill the list. State shared by these methods:
 * id from the Intent, mapa, todas holding the last pass's notes, and apaisado, which pintar sets
 * before any zone callback can run.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla de un tramo: resumen, mapa con las notas de la última pasada,
 * altimetría y accesos a grabar, probar, cuaderno y ajustes del volante.
 *
 * El tramo se lee del disco o se arma desde el Intent (id, nombre, rally, km)
 * y se guarda al grabar la primera pasada.
 */
public class TramoActivity extends Activity
{
	/**
	 * Height in dp of one list row, including its divider.
	 */
	private static final int ALTO_FILA = 57;
	private static final int EN_ZONA = 3;
	/**
	 * Comes from the "id" extra once, in onCreate. It is the key for every Almacen call and is
	 * passed on to the screens opened from here.
	 */
	private String id;
	private MapaView mapa;
	private List<JSONObject> todas = new ArrayList<>(); // notas de la última pasada
	private boolean apaisado;

	@Override
	protected void onCreate(final Bundle saved)
	{
		super.onCreate(saved);
		Obligatoria.iniciar(this);
		// Every later read of the stage goes through this id, so onResume depends on onCreate
		// having run first.
		id = getIntent().getStringExtra("id");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Si alguna pasada quedó sin notas, se limpia el tramo antes de pintarlo.
		final JSONObject guardado = Almacen.leerLigero(this, id);
		// If any pass has a missing or empty notas array, the stage is handed to Almacen.limpiar
		// before it is drawn.
		final JSONArray pasadas = guardado == null ? null : guardado.optJSONArray("pasadas");
		boolean huerfana = false;
		for (int i = 0; pasadas != null && i < pasadas.length(); i++) {
			final JSONArray n = pasadas.optJSONObject(i).optJSONArray("notas");
			if (n == null || n.length() == 0) huerfana = true;
		}
		if (huerfana) Almacen.limpiar(this, id);
		// pintar reads the stage again, so the effect of limpiar is what gets drawn.
		pintar();
	}

	/** El tramo: del disco si ya está guardado, o armado desde el Intent. */
	private JSONObject tramo()
	{
		// A saved stage always wins over the Intent extras.
		final JSONObject guardado = Almacen.leerLigero(this, id);
		if (guardado != null) return guardado;
		// Sin fichero todavía: sin nombre en el Intent no hay tramo.
		final Intent it = getIntent();
		if (it.getStringExtra("nombre") == null) return null;
		// Built in memory only; it is written to disk just before the first recording. A missing
		// rally becomes "", and missing ids and km become 0.
		return Almacen.nuevo(id, it.getStringExtra("nombre"),
				it.getStringExtra("rally") == null ? "" : it.getStringExtra("rally"),
				it.getIntExtra("rally_id", 0), it.getIntExtra("tramo_id", 0), it.getDoubleExtra("km", 0));
	}

	private void pintar()
	{
		final JSONObject t = tramo();
		// Without a saved stage or a name in the Intent there is nothing to show, so the screen
		// closes.
		if (t == null) { finish(); return; }
		final int pasadas = t.optJSONArray("pasadas") == null ? 0 : t.optJSONArray("pasadas").length();
		final JSONObject last = Almacen.ultimaPasada(t);
		final int notas = last == null || last.optJSONArray("notas") == null ? 0 : last.optJSONArray("notas").length();
		// CLAVE is computed once here and shared by the record button, the summary and the
		// settings button.
		final String CLAVE = GrabarActivity.claveVel(t); // clave de los ajustes del volante y del máximo de pasadas

		// Cabecera: rally (si lo hay) y nombre del tramo, alineados a la derecha.
		final LinearLayout cab = new LinearLayout(this);
		cab.setOrientation(LinearLayout.VERTICAL);
		cab.setGravity(Gravity.END);
		if (!t.optString("rally").isEmpty()) {
			final TextView r = Ui.texto(this, t.optString("rally").toUpperCase(), 11, 0xFFF32D21, true);
			r.setLetterSpacing(0.08f);
			r.setSingleLine(true);
			r.setEllipsize(TextUtils.TruncateAt.END);
			cab.addView(r);
		}
		final TextView tNombre = Ui.texto(this, t.optString("nombre"), 19, 0xFFEEF1F4, true);
		tNombre.setGravity(Gravity.END);
		tNombre.setMaxLines(2);
		tNombre.setEllipsize(TextUtils.TruncateAt.END);
		cab.addView(tNombre);
		// Botones del marco: atrás, grabar, probar, cuaderno y ajustes. Probar y
		// cuaderno se apagan mientras no haya pasadas.
		final String[] lbl = {"Atrás", "Grabar", "Probar", "Cuaderno", "Ajustes"};
		final int[] ico = {Marco.ATRAS, Marco.GRABAR, Marco.PROBAR, Marco.CUADERNO, Marco.CONFIG};
		// lbl, ico, col and act are parallel arrays: index 2 is Probar and index 3 is Cuaderno,
		// and both turn grey without passes.
		final int[] col = {0xFF9AA3AD, 0xFFF32D21,
				pasadas > 0 ? 0xFF22C55E : 0xFF4B5563,
				pasadas > 0 ? 0xFF9AA3AD : 0xFF4B5563,
				0xFF9AA3AD};
		final View.OnClickListener[] act = {
			v -> finish(),
			v -> {
				// Con el máximo de pasadas ya alcanzado se pide confirmación.
				final int tope = Ajustes.pasadasMax(this, CLAVE);
				// The stage is saved before the recording screen opens, so it exists on disk under
				// id when that screen is given the same id.
				final Runnable grabar = () -> {
					// El tramo se guarda en disco si aún no lo estaba.
					if (!Almacen.fichero(this, id).exists()) Almacen.guardar(this, t);
					startActivity(new Intent(this, GrabarActivity.class).putExtra("id", id));
				};
				// A tope of 0 means no limit. With tope 3: 3 passes asks for confirmation, 2
				// passes shows the last-pass toast and records, and 1 pass records silently. The
				// count is captured at build time; onResume rebuilds after recording, which
				// refreshes it.
				if (tope > 0 && pasadas >= tope) {
					new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
						.setTitle("Pasadas agotadas")
						.setMessage("En este rally se permiten " + tope + (tope == 1 ? " pasada" : " pasadas")
							+ " y ya has hecho " + pasadas + ". ¿Grabar otra igualmente?")
						.setNegativeButton("No", null)
						.setPositiveButton("Grabar igualmente", (d, w) -> grabar.run()).show();
				} else {
					// Avisa de que esta es la ÚLTIMA pasada del máximo (sin frenar la grabación).
					if (tope > 0 && pasadas == tope - 1)
						Toast.makeText(this, "Ojo: esta es tu última pasada permitida (" + tope + "ª)",
								Toast.LENGTH_LONG).show();
					grabar.run();
				}
			},
			v -> {
				// Greying the button does not disable it, so the click itself checks again for
				// zero passes.
				if (pasadas == 0) { Ui.aviso(this, "Sin notas", "Para probar el tramo hace falta grabar antes una pasada."); return; }
				startActivity(new Intent(this, ProbarActivity.class).putExtra("id", id));
			},
			v -> {
				if (pasadas == 0) { Ui.aviso(this, "Sin notas", "Todavía no hay ninguna pasada grabada."); return; }
				startActivity(new Intent(this, CuadernoActivity.class).putExtra("id", id));
			},
			// Ajustes: abre el volante con la clave de este tramo.
			v -> startActivity(new Intent(this, VolanteActivity.class)
				.putExtra("clave", CLAVE).putExtra("tramo", t.optString("nombre"))
				.putExtra("rally", t.optInt("rally_id") > 0 ? t.optString("rally") : ""))
		};
		// En apaisado la cabecera no va en el marco sino en la fila de datos.
		final boolean horiz = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		// The header goes into the frame only in portrait; in landscape it is inserted into the
		// data row further down.
		final LinearLayout root = Marco.armar(this, lbl, ico, col, act, horiz ? null : cab);
		// Cuerpo: la fila de datos y el mapa.
		final LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 10));
		// The body fills whatever space the frame leaves.
		root.addView(body, new LinearLayout.LayoutParams(-1, -1));

		// Fila de datos: km oficiales, pasadas y notas de la última pasada.
		final LinearLayout banda = new LinearLayout(this);
		banda.setGravity(Gravity.CENTER_VERTICAL);
		final double km = t.optDouble("km", 0);
		// Same limit as tope in the record button. 0 omits the "/max" part, and the word is
		// singular only for exactly one pass with no limit.
		final int max = Ajustes.pasadasMax(this, CLAVE);
		// Resumen de notas: pasadas + máximo (si lo hay) + notas de la última pasada.
		final String resumen = (km > 0 ? "Oficial " + Almacen.km(km) + " km · " : "") + pasadas + (max > 0 ? "/" + max : "")
				+ (pasadas == 1 && max == 0 ? " pasada" : " pasadas") + " ·  ";
		// Example: resumen "3/5 pasadas ·  " followed by "  12 notas". The span at
		// resumen.length() replaces the first of the two added spaces, so the icon sits just
		// before " 12 notas".
		final SpannableStringBuilder s = new SpannableStringBuilder(resumen + "  " + notas + " notas");
		// El icono de "notas" en su sitio (puro dibujo, sin cargar recursos).
		final android.graphics.drawable.Drawable icoNotas = new Marco.Ico(Marco.CUADERNO, 0xFF9AA3AD, Ui.dp(this, 15));
		icoNotas.setBounds(0, 0, Ui.dp(this, 15), Ui.dp(this, 15));
		s.setSpan(new ImageSpan(icoNotas, ImageSpan.ALIGN_BOTTOM), resumen.length(), resumen.length() + 1, 0);
		// Km de la última pasada, en grande a la derecha.
		final double kmUltima = last == null ? 0 : last.optDouble("metros", 0) / 1000.0;
		final TextView det = Ui.texto(this, "", 13, 0xFF9AA3AD, false);
		det.setText(s);
		banda.addView(det, new LinearLayout.LayoutParams(0, -2, 1));
		if (kmUltima > 0) {
			final TextView k = Ui.texto(this, Almacen.km(kmUltima) + " Km", 20, 0xFFEEF1F4, true);
			k.setPadding(Ui.dp(this, 10), 0, 0, 0);
			banda.addView(k);
		}
		final LinearLayout.LayoutParams lpBanda = new LinearLayout.LayoutParams(-1, -2);
		// In portrait the row is pulled up 8 dp toward the frame; landscape resets the margin to
		// 0.
		lpBanda.topMargin = -Ui.dp(this, 8);
		if (horiz) {
			// En apaisado la cabecera entra a la izquierda de la fila de datos.
			body.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 8));
			cab.setGravity(Gravity.START);
			// The header's texts were right-aligned for portrait, so each child text is switched
			// to start alignment before moving into the row.
			for (int i = 0; i < cab.getChildCount(); i++) {
				if (cab.getChildAt(i) instanceof TextView) ((TextView) cab.getChildAt(i)).setGravity(Gravity.START);
			}
			// Index 0 puts the header to the left of the summary text.
			banda.addView(cab, 0, new LinearLayout.LayoutParams(-2, -2));
			((LinearLayout.LayoutParams) det.getLayoutParams()).leftMargin = Ui.dp(this, 16);
			det.setGravity(Gravity.CENTER_VERTICAL);
			lpBanda.topMargin = 0;
		}
		body.addView(banda, lpBanda);

		// Mapa con sus botones de zoom.
		final android.widget.FrameLayout arena = new android.widget.FrameLayout(this);

		// El mapa del tramo con las notas de la última pasada.
		mapa = new MapaView(this);
		// Notes are null when there is no pass yet.
		mapa.poner(MapaView.trazado(t), last == null ? null : last.optJSONArray("notas"));
		arena.addView(mapa, new android.widget.FrameLayout.LayoutParams(-1, -1));
		// Botones para ampliar y reducir el mapa.
		final LinearLayout botones = new LinearLayout(this);
		botones.setOrientation(LinearLayout.VERTICAL);
		// z = 0 builds "+" and z = 1 builds "−". Factors 1.6 and 1/1.6 are reciprocals, so one
		// press of each cancels out.
		for (int z = 0; z < 2; z++) {
			final boolean mas = z == 0;
			final TextView b = Ui.texto(this, mas ? "+" : "−", 26, 0xFFEEF1F4, true);
			b.setGravity(Gravity.CENTER);
			b.setBackground(Ui.redondo(this, 0xE6181D25, 26, 0xFF2E343C));
			b.setContentDescription(mas ? "Ampliar mapa" : "Reducir mapa"); // con talkback no se anuncia solo "+"
			b.setOnClickListener(v -> mapa.ampliar(mas ? 1.6f : 1f / 1.6f));
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 50), Ui.dp(this, 50));
			if (!mas) lp.topMargin = Ui.dp(this, 8);
			botones.addView(b, lp);
		}
		// The zoom buttons sit over the map, in its bottom-right corner with an 8 dp margin.
		final android.widget.FrameLayout.LayoutParams blp = new android.widget.FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
		blp.setMargins(0, 0, Ui.dp(this, 8), Ui.dp(this, 8));
		arena.addView(botones, blp);

		// Altimetría del trazado; poner() dice si hay datos que mostrar.
		final AltitudView altView = new AltitudView(this);
		// When poner reports no data, the altitude view is never shown in either layout.
		final boolean hayAltitud = altView.poner(MapaView.trazado(t));

		// Stored in a field because pintarZona, called later from the map, must know which layout
		// is in use.
		apaisado = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		// todas is replaced on every rebuild so the list never keeps notes from a previous build.
		todas = new ArrayList<>();
		final JSONArray notasUltima = last == null ? null : last.optJSONArray("notas");
		for (int i = 0; notasUltima != null && i < notasUltima.length(); i++) todas.add(notasUltima.optJSONObject(i));

		// Lista de las notas de la zona que muestra el mapa.
		final android.widget.ScrollView resScroll = new android.widget.ScrollView(this);
		resScroll.setVerticalScrollBarEnabled(true);
		resScroll.setScrollbarFadingEnabled(false);
		resScroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		final LinearLayout res = new LinearLayout(this);
		res.setOrientation(LinearLayout.VERTICAL);
		resScroll.addView(res);
		// Hidden at first; in portrait pintarZona shows it only once a zone is reported.
		resScroll.setVisibility(View.GONE);
		// Cada cambio de zona del mapa repinta la lista.
		if (apaisado) {
			mapa.alVer(zona -> pintarZona(resScroll, res, zona));
			// Apaisado: mapa a la izquierda; altimetría y lista en una columna a la derecha.
			final LinearLayout land = new LinearLayout(this);
			land.addView(arena, new LinearLayout.LayoutParams(0, -1, 1));
			final LinearLayout der = new LinearLayout(this);
			der.setOrientation(LinearLayout.VERTICAL);
			// The right column stacks an 84 dp altitude strip, if there is data, above the list,
			// which takes the remaining height.
			if (hayAltitud) der.addView(altView, new LinearLayout.LayoutParams(-1, Ui.dp(this, 84)));
			final LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, 0, 1);
			if (hayAltitud) rlp.topMargin = Ui.dp(this, 6);
			resScroll.setVisibility(View.VISIBLE); // en apaisado la lista está siempre visible
			der.addView(resScroll, rlp);
			// The right column has a fixed 290 dp width, and the map takes all the rest through
			// its weight.
			final LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 290), -1);
			dlp.leftMargin = Ui.dp(this, 10);
			land.addView(der, dlp);
			final LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, 0, 1);
			alp.topMargin = Ui.dp(this, 4);
			body.addView(land, alp);
			// No zone has been reported yet, so the list starts with all notes. The return skips
			// the portrait layout.
			pintarZona(resScroll, res, null);
			return;
		}
		// In portrait the altitude strip shows only with the full map (zone null) and data
		// present; any zone hides it to make room for the list.
		mapa.alVer(zona -> { pintarZona(resScroll, res, zona); altView.setVisibility(hayAltitud && zona == null ? View.VISIBLE : View.GONE); });
		final LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, 0, 1); // el mapa ocupa el alto libre
		mlp.topMargin = Ui.dp(this, 6);
		body.addView(arena, mlp);
		// The list starts at 0 height; pintarZona gives it real height the first time it shows.
		body.addView(resScroll, new LinearLayout.LayoutParams(-1, 0));
		// La altimetría va abajo del todo, solo con el mapa completo.
		final LinearLayout.LayoutParams rlpH = new LinearLayout.LayoutParams(-1, Ui.dp(this, 84));
		rlpH.topMargin = Ui.dp(this, 6);
		altView.setVisibility(hayAltitud ? View.VISIBLE : View.GONE);
		// Added last, so it sits below the map at the bottom of the body.
		body.addView(altView, rlpH);
	}

	// La rotación rehace la pantalla.
	@Override
	public void onConfigurationChanged(final android.content.res.Configuration nueva)
	{
		super.onConfigurationChanged(nueva);
		// pintar reads the orientation again, so the landscape or portrait layout is chosen
		// afresh.
		pintar();
	}

	/** Diálogo para elegir el máximo de pasadas del rally. */
	private void elegirPasadas(final String clave, final String rally)
	{
		// The index equals the limit: index 0, "Sin límite", is stored as 0 and index 3 as 3.
		final String[] opciones = {"Sin límite", "1", "2", "3", "4", "5", "6"}; // 0 = sin tope
		// Example: a stored limit of 8 preselects "6", the last option.
		final int actual = Math.min(6, Ajustes.pasadasMax(this, clave)); // 6+ caen al último de la lista
		new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
			.setTitle("Pasadas permitidas · " + rally)
			.setSingleChoiceItems(opciones, actual, (d, w) -> {
				Ajustes.pasadasMax(this, clave, w); // "Sin límite" es el 0
				d.dismiss();
				// Rebuilding refreshes the summary and the record button's limit check with the
				// new value.
				pintar();
			}).setNegativeButton("Cancelar", null).show();
	}

	/** Pinta la lista de notas de la zona que muestra el mapa (null = mapa completo).
	 *  En apaisado la lista está siempre visible; en vertical solo aparece con una zona. */
	private void pintarZona(final android.widget.ScrollView resScroll, final LinearLayout res, final List<JSONObject> zona)
	{
		// The list is rebuilt from scratch on every call.
		res.removeAllViews();
		final List<JSONObject> mostrar;
		if (apaisado) {
			// Sin zona (mapa completo) se muestran todas las notas.
			mostrar = zona != null ? zona : todas;
			resScroll.scrollTo(0, 0); // cada cambio de encuadre empieza por ARRIBA
			if (mostrar.isEmpty()) {
				// The message tells an empty pass apart from an empty area of a pass that does
				// have notes.
				final TextView av = Ui.texto(this, todas.isEmpty() ? "Sin notas todavía: graba una pasada" : "Sin notas en esta parte del tramo", 14, 0xFF9AA3AD, false);
				av.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
				res.addView(av);
				return;
			}
		} else {
			// In portrait, the full map means no list.
			if (zona == null) { // mapa completo → sin lista
				if (resScroll.getVisibility() != View.GONE) resScroll.setVisibility(View.GONE);
				return;
			}
			// The first time the list appears it gets EN_ZONA × ALTO_FILA, 171 dp, so three
			// rows fit.
			if (resScroll.getVisibility() != View.VISIBLE) {
				final LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) resScroll.getLayoutParams();
				rlp.height = Ui.dp(this, EN_ZONA * ALTO_FILA);
				rlp.topMargin = Ui.dp(this, 6);
				resScroll.setLayoutParams(rlp);
				resScroll.setVisibility(View.VISIBLE);
			}
			resScroll.scrollTo(0, 0); // cada cambio de encuadre empieza por ARRIBA
			if (zona.isEmpty()) {
				final TextView av = Ui.texto(this, "Sin notas en esta parte del tramo", 14, 0xFF9AA3AD, false);
				av.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
				res.addView(av);
				return;
			}
			mostrar = zona;
		}
		final LinearLayout tabla = new LinearLayout(this);
		tabla.setOrientation(LinearLayout.VERTICAL);
		tabla.setBackgroundColor(0x99181D25);
		for (int i = 0; i < mostrar.size(); i++) {
			final JSONObject n = mostrar.get(i);
			// A divider goes between rows only, not before the first one.
			if (i > 0) tabla.addView(Ui.raya(this)); // raya entre filas
			final LinearLayout fila = new LinearLayout(this);
			fila.setGravity(Gravity.CENTER_VERTICAL);
			fila.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
			// The number takes the colour that MapaView gives for the note's grado.
			final TextView num = Ui.texto(this, String.valueOf(n.optInt("n")), 15, MapaView.color(n.optString("grado")), true);
			num.setMinWidth(Ui.dp(this, 30));
			fila.addView(num);
			final LinearLayout info = new LinearLayout(this);
			info.setOrientation(LinearLayout.VERTICAL);
			final TextView txt = Ui.texto(this, n.optString("texto"), 17, 0xFFEEF1F4, true);
			txt.setSingleLine(true);
			txt.setEllipsize(TextUtils.TruncateAt.END);
			info.addView(txt);
			// Example: maximo 45 and metros 120.4 give "45° · 120 m · km " followed by the km
			// value; without maximo the first part is left out.
			info.addView(Ui.texto(this,
				(n.has("maximo") ? n.optInt("maximo") + "° · " : "")
				+ Math.round(n.optDouble("metros")) + " m · km " + Almacen.km(n.optDouble("km")), 12, 0xFF9AA3AD, false));
			fila.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
			// Tocar la fila centra el mapa en esa nota.
			fila.setOnClickListener(v -> { if (mapa != null) mapa.centrarEn(n); });
			// The ripple has a white mask and no content, so the touch feedback covers the whole
			// row.
			fila.setBackground(new android.graphics.drawable.RippleDrawable(
					android.content.res.ColorStateList.valueOf(0x33FFFFFF), null, new android.graphics.drawable.ColorDrawable(0xFFFFFFFF)));
			tabla.addView(fila, new LinearLayout.LayoutParams(-1, Ui.dp(this, ALTO_FILA) - 1)); // -1: la raya entre filas
		}
		res.addView(tabla);
	}
}
