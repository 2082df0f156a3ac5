package com.seltero.turnos;

/** Clase R simplificada con los recursos reales de la app. */
public final class R {
  private R() {}

  public static final class color {
    public static int fondo = 2131034163;
    public static int acento = 2131034139;
    public static int texto = 2131034203;
    public static int texto_suave = 2131034204;
    public static int arranque = 2131034142;
    public static int ic_launcher_background = 2131034168;
    private color() {}
  }

  public static final class drawable {
    public static int fondo_arranque = 2131165271;
    public static int ic_launcher_foreground = 2131165278;
    public static int ic_launcher_monochrome = 2131165279;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
    private mipmap() {}
  }

  public static final class string {
    public static int nombre_app = 2131558452;
    public static int compartir_titulo = 2131558440;
    public static int aviso_aceptar = 2131558432;
    public static int si = 2131558455;
    public static int no = 2131558451;
    public static int salir_otra_vez = 2131558453;
    public static int error_titulo = 2131558450;
    public static int error_detalle = 2131558448;
    public static int error_reintentar = 2131558449;
    public static int actualizar_titulo = 2131558430;
    public static int actualizar_mensaje = 2131558429;
    public static int actualizar_instalar = 2131558428;
    public static int actualizar_despues = 2131558427;
    public static int descarga_error = 2131558441;
    public static int descarga_guardada = 2131558442;
    public static int descarga_guardada_elegido = 2131558443;
    public static int descarga_no_permitida = 2131558445;
    public static int descarga_ocupada = 2131558446;
    public static int descarga_sin_soporte = 2131558447;
    public static int descarga_muy_grande = 2131558444;
    private string() {}
  }

  public static final class style {
    public static int TemaApp = 2131624124;
    public static int TemaArranque = 2131624125;
    private style() {}
  }

  public static final class xml {
    public static int red = 2131755008;
    public static int rutas_archivos = 2131755009;
    public static int sin_respaldo = 2131755010;
    private xml() {}
  }
}
