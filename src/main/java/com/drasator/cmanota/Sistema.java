/*
 * Checks that the system is ready to pair with the tablet. WiFi is checked first; only if WiFi is
 * on is location checked, and only on Android 9 to 12. The first failed check opens a dialog
 * through pedir and returns false at once, so the caller should stop and call listo again later.
 * hayWifi asks the same WiFi question without showing any dialog.
 */
package com.drasator.cmanota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Comprueba que el sistema esté listo para unirse con la tablet: WiFi
 * encendida y, entre Android 9 y 12, ubicación encendida. Si falta algo
 * ofrece abrir los ajustes del sistema y devuelve false.
 */
final class Sistema
{
	private Sistema() {}

	static boolean listo(final Activity a)
	{
		// A missing WifiManager is treated as WiFi on, so the check is skipped rather than
		// blocking the caller.
		final WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Activity.WIFI_SERVICE);
		if (wm != null && !wm.isWifiEnabled()) {
			// From API 29 the in-app settings panel is opened; older versions get the full WiFi
			// settings screen.
			pedir(a, "Activa la WiFi", "Para unirse con la tablet del copiloto hace falta la WiFi encendida (no hace falta red ni cobertura).",
					Build.VERSION.SDK_INT >= 29
					? new Intent(Settings.Panel.ACTION_WIFI)
					: new Intent(Settings.ACTION_WIFI_SETTINGS));
			// Returning here means at most one dialog is shown per call; location is only looked
			// at once WiFi is on.
			return false;
		}
		final LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
		// The SDK range is 28 to 32 inclusive, and the lower bound also guards isLocationEnabled,
		// which only exists from API 28.
		if (Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT < 33 && lm != null && !lm.isLocationEnabled()) {
			// Solo de Android 9 a 12 se pide la ubicación encendida.
			pedir(a, "Activa la ubicación", "Android solo deja buscar la tablet por WiFi directa con la ubicación encendida.",
					new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			return false;
		}
		return true;
	}

	/** true si la WiFi está encendida (o no hay servicio que preguntar). */
	static boolean hayWifi(final Activity a)
	{
		final WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Activity.WIFI_SERVICE);
		return wm == null || wm.isWifiEnabled();
	}

	private static void pedir(final Activity a, final String titulo, final String msg, final Intent abrir)
	{
		// The dialog does not block, so listo has already returned false while the user is still
		// choosing.
		new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(titulo).setMessage(msg)
		.setNegativeButton("Ahora no", null)
		.setPositiveButton("Activar", (d, w) -> {
			try {
				// If no activity handles the intent, the resulting exception is swallowed and the
				// dialog simply closes.
				a.startActivity(abrir);
			} catch (final Exception e) { /* sin panel que abrir: nada que hacer */ }
		}).show();
	}
}
