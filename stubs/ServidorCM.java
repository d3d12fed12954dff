/*
 * Stand-in for the team's server, CM Manager: the JSON API at Cuenta.API (a POST whose action is in
 * "a"). Its state comes from stubs/cm.json (accounts with their passwords and links to teams, the
 * teams with their rallies and stages, link codes with their team, role and car, the provinces, the
 * minimum version of each app, and the devices disabled) and changes as the app calls it. entrar
 * and vincular open a session whose token the other actions bring. The code of contacto_cambiar is
 * written to standard output, standing in for the SMS or the e-mail.
 */
package com.drasator.cmanota;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all state in memory and edits the account objects from datos in place, so later calls see
 * each change. atender is synchronized, so only one request at a time runs. It first rejects
 * listed disabled devices, then answers version_obligatoria, entrar and vincular without a token.
 * Every other action looks up its account through the token in sesiones before the switch. Replies
 * come from si and no: a JSON object whose ok is true or false, with error text only when one is
 * given, as in vincular's request for confirmation.
 */
final class ServidorCM {
    private static final String[] DATOS = {"nombre", "apellidos", "direccion", "cp", "poblacion", "provincia"};

    final JSONObject datos;
    /** Sesiones abiertas: token → cuenta. */
    private final Map<String, JSONObject> sesiones = new HashMap<>();
    /** Notas subidas, por "rally_id/tramo_id". */
    final Map<String, JSONObject> notas = new HashMap<>();
    private final SecureRandom azar = new SecureRandom();
    private int miembros = 1000;

    ServidorCM(JSONObject datos) { this.datos = datos; }

    synchronized JSONObject atender(JSONObject p) throws JSONException {
        if (contiene(datos.getJSONArray("desactivados"), p.optString("dispositivo")))
            return no("El jefe de equipo ha desactivado este dispositivo en CM Manager.").put("desactivado", true);
        String a = p.optString("a");
        if (a.equals("version_obligatoria")) {
            String v = datos.getJSONObject("versiones").optString(p.optString("app"), null);
            return v == null ? no("App desconocida.") : si().put("version", v);
        }
        if (a.equals("entrar")) return entrar(p);
        if (a.equals("vincular")) return vincular(p);
        JSONObject yo = sesiones.get(p.optString("token"));
        if (yo == null) return no("Tu sesión ha caducado: entra otra vez.");
        switch (a) {
            case "cuenta":
                return si().put("cuenta", cuenta(yo)).put("vinculaciones", vinculaciones(yo))
                        .put("provincias", datos.getJSONArray("provincias"));
            case "cuenta_guardar":
                if (p.optString("nombre").trim().isEmpty()) return no("Falta el nombre.");
                for (String k : DATOS) yo.put(k, p.optString(k).trim());
                return si().put("cuenta", cuenta(yo));
            case "clave_cambiar":
                if (!yo.optString("clave").equals(p.optString("actual"))) return no("La contraseña actual no es esa.");
                if (p.optString("nueva").length() < 6) return no("La contraseña nueva tiene que tener 6 caracteres o más.");
                yo.put("clave", p.optString("nueva"));
                return si();
            case "contacto_cambiar": {
                String tipo = p.optString("tipo"), valor = p.optString("valor").trim();
                if (!(tipo.equals("telefono") || tipo.equals("email")) || valor.isEmpty())
                    return no("Escribe el teléfono o el email nuevo.");
                String codigo = String.format("%06d", azar.nextInt(1000000));
                yo.put("pendiente", new JSONObject().put("tipo", tipo).put("valor", valor).put("codigo", codigo));
                String envio = tipo.equals("telefono") ? "sms" : "email";
                System.out.println("[CM] " + envio + " a " + valor + ": tu código es " + codigo);
                return si().put("envio", envio);
            }
            case "contacto_codigo": {
                JSONObject pe = yo.optJSONObject("pendiente");
                if (pe == null || !pe.optString("tipo").equals(p.optString("tipo"))
                        || !pe.optString("codigo").equals(p.optString("codigo"))) return no("El código no es ese.");
                yo.remove("pendiente");
                yo.put(pe.getString("tipo"), pe.getString("valor")).put(pe.getString("tipo") + "_verificado", true);
                return si().put("cuenta", cuenta(yo));
            }
            case "desvincular": {
                JSONArray v = yo.getJSONArray("vinculaciones");
                for (int i = 0; i < v.length(); i++)
                    if (v.getJSONObject(i).getInt("miembro_id") == p.optInt("miembro_id")) {
                        v.remove(i);
                        return si().put("vinculaciones", vinculaciones(yo));
                    }
                return no("No estás en ese equipo.");
            }
            case "notas_subir":
                if (!esDeSuEquipo(yo, p.optInt("rally_id"), p.optInt("tramo_id"))) return no("Ese tramo no es de tu equipo.");
                notas.put(p.optInt("rally_id") + "/" + p.optInt("tramo_id"), p);
                return si();
        }
        return no("Acción desconocida: " + a);
    }

    private JSONObject entrar(JSONObject p) throws JSONException {
        String u = p.optString("usuario").trim(), clave = p.optString("clave");
        if (u.isEmpty() || clave.isEmpty()) return no("Escribe tu email o teléfono y la contraseña.");
        JSONArray cs = datos.getJSONArray("cuentas");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            boolean es = u.equalsIgnoreCase(c.optString("email")) || u.replace(" ", "").equals(c.optString("telefono"));
            if (es && c.optString("clave").equals(clave)) return sesion(c, null);
        }
        return no("El usuario o la contraseña no son correctos.");
    }

    private JSONObject vincular(JSONObject p) throws JSONException {
        JSONObject llave = null;
        JSONArray cs = datos.getJSONArray("codigos");
        for (int i = 0; i < cs.length(); i++)
            if (cs.getJSONObject(i).optString("llave").equals(p.optString("llave"))) llave = cs.getJSONObject(i);
        if (llave == null) return no("Ese código no vale o ha caducado.");
        // Sin sesión, el código mete a la persona de la que es.
        String token = p.has("token") ? p.optString("token") : null;
        JSONObject yo = token != null ? sesiones.get(token) : cuentaId(llave.getInt("cuenta"));
        if (yo == null) return no("Tu sesión ha caducado: entra otra vez.");
        int eq = llave.getInt("equipo");
        JSONArray antes = yo.getJSONArray("vinculaciones"), quedan = new JSONArray();
        int miembro = 0;
        for (int i = 0; i < antes.length(); i++) {
            JSONObject v = antes.getJSONObject(i);
            if (v.getInt("equipo") == eq) miembro = v.getInt("miembro_id");
            else if (!v.optBoolean("activa", true)) quedan.put(v);
            else if (!p.optBoolean("confirmar"))
                return no(null).put("confirmar", true).put("equipo_actual", equipoId(v.getInt("equipo")).optString("nombre"));
        }
        quedan.put(new JSONObject().put("miembro_id", miembro > 0 ? miembro : ++miembros).put("equipo", eq)
                .put("rol", llave.optString("rol")).put("coche", llave.optString("coche")).put("activa", true));
        yo.put("vinculaciones", quedan);
        return sesion(yo, token).put("vinculada", new JSONObject().put("equipo", equipoId(eq).optString("nombre"))
                .put("rol", llave.optString("rol")).put("coche", llave.optString("coche")));
    }

    /** Token (nuevo si no lo trae), usuario y el equipo de la cuenta si usa esta app. */
    private JSONObject sesion(JSONObject yo, String token) throws JSONException {
        if (token == null) {
            token = new BigInteger(130, azar).toString(32);
            sesiones.put(token, yo);
        }
        Object equipo = JSONObject.NULL;
        JSONArray v = yo.getJSONArray("vinculaciones");
        for (int i = 0; i < v.length(); i++) {   // el último vinculado, si usa esta app
            JSONObject e = equipoId(v.getJSONObject(i).getInt("equipo"));
            if (v.getJSONObject(i).optBoolean("activa", true) && contiene(e.getJSONArray("apps"), "anota")) {
                equipo = new JSONObject(e.toString());
                ((JSONObject) equipo).remove("apps");
            }
        }
        return si().put("token", token).put("equipo", equipo).put("usuario", new JSONObject()
                .put("nombre", yo.optString("nombre")).put("apellidos", yo.optString("apellidos"))
                .put("email", yo.optString("email")).put("telefono", yo.optString("telefono")));
    }

    private JSONObject cuenta(JSONObject yo) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : DATOS) c.put(k, yo.optString(k));
        return c.put("telefono", yo.optString("telefono")).put("telefono_verificado", yo.optBoolean("telefono_verificado"))
                .put("email", yo.optString("email")).put("email_verificado", yo.optBoolean("email_verificado"));
    }

    private JSONArray vinculaciones(JSONObject yo) throws JSONException {
        JSONArray v = yo.getJSONArray("vinculaciones"), r = new JSONArray();
        for (int i = 0; i < v.length(); i++) {
            JSONObject m = v.getJSONObject(i);
            r.put(new JSONObject(m.toString()).put("equipo", equipoId(m.getInt("equipo")).optString("nombre")));
        }
        return r;
    }

    private boolean esDeSuEquipo(JSONObject yo, int rally, int tramo) throws JSONException {
        JSONArray v = yo.getJSONArray("vinculaciones");
        for (int i = 0; i < v.length(); i++) {
            if (!v.getJSONObject(i).optBoolean("activa", true)) continue;
            JSONArray rs = equipoId(v.getJSONObject(i).getInt("equipo")).getJSONArray("rallies");
            for (int j = 0; j < rs.length(); j++) {
                if (rs.getJSONObject(j).getInt("id") != rally) continue;
                JSONArray ts = rs.getJSONObject(j).getJSONArray("tramos");
                for (int k = 0; k < ts.length(); k++) if (ts.getJSONObject(k).getInt("id") == tramo) return true;
            }
        }
        return false;
    }

    private JSONObject cuentaId(int id) throws JSONException { return porId(datos.getJSONArray("cuentas"), id); }
    private JSONObject equipoId(int id) throws JSONException { return porId(datos.getJSONArray("equipos"), id); }

    private static JSONObject porId(JSONArray a, int id) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") == id) return a.getJSONObject(i);
        return null;
    }

    private static boolean contiene(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(s)) return true;
        return false;
    }

    private static JSONObject si() throws JSONException { return new JSONObject().put("ok", true); }

    private static JSONObject no(String error) throws JSONException {
        JSONObject r = new JSONObject().put("ok", false);
        return error == null ? r : r.put("error", error);
    }
}
