/*
 * Holds shared compile-time constants: HTTP endpoint addresses, broadcast action names,
 * notification channel identifiers and a few other values. Endpoint URLs are built by appending a
 * /mobile/ path to URL_SOMASEG. Most action names are built by appending a suffix to
 * ACTION_RECEIVE_HTTP or ACTION_SEND_HTTP, and both of those are rooted at PACKAGE_NAME. Every
 * field is a static final constant expression, so javac copies the values into any class that
 * reads them, and a change here reaches those classes only after they are recompiled. The class
 * has no methods and no mutable state.
 */
package br.com.tallevel.somaseg;

/**
 * Declared final so it cannot be subclassed. It declares only static fields, so an instance would
 * carry no data of its own.
 */
public final class Constants {

    /**
     * A standalone value: none of the URLs below are built from it, so editing it moves no
     * endpoint.
     */
    public static final String HOST = "10.0.0.151";

    /**
     * Root of every action string below, and it differs from this class's Java package, so
     * renaming the Java package leaves action names unchanged. Changing this value renames all
     * actions at once, and a sender and receiver compiled against different values stop matching.
     */
    public static final String PACKAGE_NAME = "br.com.tallevel.brazilsecurity.portal";
    
    /**
     * Base for every URL_* endpoint except URL_IMAGENS_INSPECAO. Each derived endpoint is this
     * value followed by a path that starts with /mobile/, so the base must not end with a slash,
     * or every joined address would contain a double slash.
     */
    public static final String URL_SOMASEG = "https://mobile.portal.example";

    /**
     * Like the endpoints that follow, this is plain concatenation: the path is fixed text with no
     * query parameters, so any request data has to be added by the caller.
     */
    public static final String URL_SOMASEG_REGISTRATION = URL_SOMASEG + "/mobile/registration";

    public static final String URL_SOMASEG_CODE = URL_SOMASEG + "/mobile/validaCode";

    public static final String URL_SOMASEG_LOGIN = URL_SOMASEG + "/mobile/login";

    public static final String URL_SOMASEG_ARMADO_DESARMADO = URL_SOMASEG + "/mobile/armadoDesarmado";

    public static final String URL_SOMASEG_ARMAR_DESARMAR = URL_SOMASEG + "/mobile/armarDesarmar";

    public static final String URL_SOMASEG_EMERGENCIA = URL_SOMASEG + "/mobile/emergencia";

    public static final String URL_SOMASEG_HISTORICO = URL_SOMASEG + "/mobile/historico";

    public static final String URL_SOMASEG_BOLETO = URL_SOMASEG + "/mobile/boleto";

    public static final String URL_SOMASEG_OS = URL_SOMASEG + "/mobile/os";

    public static final String URL_SOMASEG_PLANO = URL_SOMASEG + "/mobile/plano";

    public static final String URL_SOMASEG_PROVIDENCIAS = URL_SOMASEG + "/mobile/getProvidenciasAlarme";

    public static final String URL_SOMASEG_PRORROGACAO = URL_SOMASEG + "/mobile/prorrogacao";

    public static final String URL_SOMASEG_PGM = URL_SOMASEG + "/mobile/pgm";

    public static final String URL_SOMASEG_GERA_ALARME = URL_SOMASEG + "/mobile/geraAlarmePanic";

    public static final String URL_SOMASEG_ZONAS = URL_SOMASEG + "/mobile/getZonasSContaSomaseg";

    public static final String URL_SOMASEG_USUARIOS = URL_SOMASEG + "/mobile/getUsuariosSContaSomaseg";

    public static final String URL_SOMASEG_FOTOS = URL_SOMASEG + "/mobile/getFotosSContaSomaseg";

    public static final String URL_SOMASEG_TOKEN = URL_SOMASEG + "/mobile/getToken";

    public static final String URL_ACEITAR_ALARME = URL_SOMASEG + "/mobile/aceitarAlarme";

    public static final String URL_IGNORAR_ALARME = URL_SOMASEG + "/mobile/ignorarTratamento";

    public static final String URL_SOMASEG_CAMERA = URL_SOMASEG + "/mobile/cameraMulti";

    public static final String URL_SOMASEG_DISPARO = URL_SOMASEG + "/mobile/disparo";

    public static final String URL_SOMASEG_SAC = URL_SOMASEG + "/mobile/sac";

    public static final String URL_SOMASEG_BYPASS = URL_SOMASEG + "/mobile/bypass";

    public static final String URL_SOMASEG_INSPECAO = URL_SOMASEG + "/mobile/inspecao";

    /**
     * Uses its own host instead of URL_SOMASEG, so changing the base URL does not move this
     * address.
     */
    public static final String URL_IMAGENS_INSPECAO = "https://www.portal.example";

    public static final String URL_TROCAR_SENHA = URL_SOMASEG + "/mobile/trocarSenhaMobile";

    public static final String URL_VALIDAR_SENHA = URL_SOMASEG + "/mobile/validaSenhaMobile";

    public static final String URL_AJUSTAR_NOTIFICACAO = URL_SOMASEG + "/mobile/habilitaDesabilitaNotificacao";

    public static final String URL_GET_ACCOUNTS = URL_SOMASEG + "/mobile/getAccounts";

    public static final String URL_GERAR_OS = URL_SOMASEG + "/mobile/gerarOs";

    public static final String URL_ATUALIZA_LOCALIZACAO_PANICO = URL_SOMASEG + "/mobile/atualizaLocalizacaoPanico";

    public static final String URL_CONSULTAR_VERSAO_APP = URL_SOMASEG + "/mobile/consultaVersaoApp";

    public static final String URL_SOMASEG_ENTRADA_ASSISTIDA = URL_SOMASEG + "/mobile/entradaAssistida";

    public static final String URL_SOMASEG_COMERCIAL = URL_SOMASEG + "/mobile/comercial";

    public static final String URL_SOMASEG_ENTRADA_SEGURA = URL_SOMASEG + "/mobile/entradaSegura";

    public static final String URL_SOMASEG_GET_ULTIMA_LOCALIZACAO_PANICO = URL_SOMASEG + "/mobile/getUltimaLocalizacaoPanico";

    public static final String URL_SOMASEG_AUTOMACAO = URL_SOMASEG + "/mobile/automacao";

    /**
     * Built from PACKAGE_NAME directly rather than from ACTION_RECEIVE_HTTP, so it sits outside
     * the RECEIVE_HTTP_* family and a receiver for those actions does not get it.
     */
    public static final String ACTION_RECEIVE_TEMPO_ENTRADA_SEGURA = PACKAGE_NAME + ".action.RECEIVE_TEMPO_ENTRADA_SEGURA";

    public static final String DBPASSWORD = "dEkPOXBji0QRP950QBNN3s==";

    public static final String DBUSERNAME = "vS0vQB0Ia/AYFw+XT68BMA==";

    public static final String APP_NAME = "BrazilSecurity";

    public static final int GPS_PERMISSION = 101;

    /**
     * This is the base for all ACTION_RECEIVE_HTTP_* names. Each name adds a "_SUFFIX", for
     * example ACTION_RECEIVE_HTTP + "_LOGIN" gives
     * "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_LOGIN". A receiver registered for
     * this bare string does not match any suffixed action.
     */
    public static final String ACTION_RECEIVE_HTTP = PACKAGE_NAME + ".action.RECEIVE_HTTP";

    public static final String ACTION_RECEIVE_HTTP_CODE = ACTION_RECEIVE_HTTP + "_CODE";

    public static final String ACTION_RECEIVE_HTTP_REGISTRATION = ACTION_RECEIVE_HTTP + "_REGISTRATION";

    public static final String ACTION_RECEIVE_HTTP_LOGIN = ACTION_RECEIVE_HTTP + "_LOGIN";

    /**
     * Distinct from the _ARMAR_DESARMAR suffix on the next action; Android compares whole action
     * strings, so the two never match each other.
     */
    public static final String ACTION_RECEIVE_HTTP_ARMADO_DESARMADO = ACTION_RECEIVE_HTTP + "_ARMADO_DESARMADO";

    public static final String ACTION_RECEIVE_HTTP_ARMAR_DESARMAR = ACTION_RECEIVE_HTTP + "_ARMAR_DESARMAR";

    public static final String ACTION_RECEIVE_HTTP_EMERGENCIA = ACTION_RECEIVE_HTTP + "_EMERGENCIA";

    public static final String ACTION_RECEIVE_HTTP_HISTORICO = ACTION_RECEIVE_HTTP + "_HISTORICO";

    public static final String ACTION_RECEIVE_HTTP_BOLETO = ACTION_RECEIVE_HTTP + "_BOLETO";

    public static final String ACTION_RECEIVE_HTTP_OS = ACTION_RECEIVE_HTTP + "_OS";

    public static final String ACTION_RECEIVE_HTTP_PLANO = ACTION_RECEIVE_HTTP + "_PLANO";

    public static final String ACTION_RECEIVE_HTTP_PROVIDENCIAS = ACTION_RECEIVE_HTTP + "_PROVIDENCIAS";

    public static final String ACTION_RECEIVE_HTTP_PRORROGACAO = ACTION_RECEIVE_HTTP + "_PRORROGACAO";

    public static final String ACTION_RECEIVE_HTTP_PGM = ACTION_RECEIVE_HTTP + "_PGM";

    public static final String ACTION_RECEIVE_HTTP_AUTOMACAO = ACTION_RECEIVE_HTTP + "_AUTOMACAO";

    /**
     * Send-side counterpart of ACTION_RECEIVE_HTTP, built the same way: ACTION_SEND_HTTP +
     * "_LOGIN" gives PACKAGE_NAME + ".action.SEND_HTTP_LOGIN". Many suffixes appear in both
     * families, so a send action and its receive action share a suffix.
     */
    public static final String ACTION_SEND_HTTP = PACKAGE_NAME + ".action.SEND_HTTP";

    public static final String ACTION_SEND_HTTP_CODE = ACTION_SEND_HTTP + "_CODE";

    public static final String ACTION_SEND_HTTP_REGISTRATION = ACTION_SEND_HTTP + "_REGISTRATION";

    public static final String ACTION_SEND_HTTP_LOGIN = ACTION_SEND_HTTP + "_LOGIN";

    public static final String ACTION_SEND_HTTP_ARMADO_DESARMADO = ACTION_SEND_HTTP + "_ARMADO_DESARMADO";

    public static final String ACTION_SEND_HTTP_ARMAR_DESARMAR = ACTION_SEND_HTTP + "_ARMAR_DESARMAR";

    public static final String ACTION_SEND_HTTP_EMERGENCIA = ACTION_SEND_HTTP + "_EMERGENCIA";

    public static final String ACTION_SEND_HTTP_HISTORICO = ACTION_SEND_HTTP + "_HISTORICO";

    public static final String ACTION_SEND_HTTP_BOLETO = ACTION_SEND_HTTP + "_BOLETO";

    public static final String ACTION_SEND_HTTP_OS = ACTION_SEND_HTTP + "_OS";

    public static final String ACTION_SEND_HTTP_PLANO = ACTION_SEND_HTTP + "_PLANO";

    public static final String ACTION_SEND_HTTP_PROVIDENCIAS = ACTION_SEND_HTTP + "_PROVIDENCIAS";

    public static final String ACTION_SEND_HTTP_PRORROGACAO = ACTION_SEND_HTTP + "_PRORROGACAO";

    public static final String ACTION_SEND_HTTP_PGM = ACTION_SEND_HTTP + "_PGM";

    public static final String ACTION_SEND_HTTP_AUTOMACAO = ACTION_SEND_HTTP + "_AUTOMACAO";

    /**
     * The whole text _AUTOMACAO_ARMADO_DESARMADO is one suffix. Intent filters match actions by
     * exact string, so a receiver for ACTION_SEND_HTTP_AUTOMACAO does not get this action even
     * though one name starts with the other.
     */
    public static final String ACTION_SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO = ACTION_SEND_HTTP + "_AUTOMACAO_ARMADO_DESARMADO";

    public static final String ACTION_RECEIVE_HTTP_CAMERA = ACTION_RECEIVE_HTTP + "_CAMERA";

    public static final String ACTION_RECEIVE_HTTP_CAMERA_DISPARO = ACTION_RECEIVE_HTTP + "_CAMERA";

    public static final String ACTION_SEND_HTTP_CAMERA = ACTION_SEND_HTTP + "_CAMERA";

    public static final String ACTION_RECEIVE_HTTP_GET_ACCOUNTS = ACTION_RECEIVE_HTTP + "_GET_ACCOUNTS";

    public static final String ACTION_SEND_HTTP_GET_ACCOUNTS = ACTION_SEND_HTTP + "_GET_ACCOUNTS";

    /**
     * The send side of this pair, ACTION_SEND_HTTP_TOKEN, is declared further down. Pairs are not
     * always adjacent, so search by suffix before adding a new one.
     */
    public static final String ACTION_RECEIVE_HTTP_TOKEN = ACTION_RECEIVE_HTTP + "_TOKEN";

    public static final String ACTION_RECEIVE_HTTP_ZONAS = ACTION_RECEIVE_HTTP + "_ZONAS";

    public static final String ACTION_SEND_HTTP_ZONAS = ACTION_SEND_HTTP + "_ZONAS";

    public static final String ACTION_RECEIVE_HTTP_USUARIOS = ACTION_RECEIVE_HTTP + "_USUARIOS";

    public static final String ACTION_SEND_HTTP_USUARIOS = ACTION_SEND_HTTP + "_USUARIOS";

    public static final String ACTION_RECEIVE_HTTP_FOTOS = ACTION_RECEIVE_HTTP + "_FOTOS";

    public static final String ACTION_SEND_HTTP_FOTOS = ACTION_SEND_HTTP + "_FOTOS";

    public static final String ACTION_SEND_HTTP_DISPARO = ACTION_SEND_HTTP + "_DISPARO";

    public static final String ACTION_RECEIVE_HTTP_DISPARO = ACTION_RECEIVE_HTTP + "_DISPARO";

    public static final String ACTION_RECEIVE_HTTP_SAC = ACTION_RECEIVE_HTTP + "_SAC";

    public static final String ACTION_SEND_HTTP_SAC = ACTION_SEND_HTTP + "_SAC";

    public static final String ACTION_SEND_HTTP_TOKEN = ACTION_SEND_HTTP + "_TOKEN";

    public static final String ACTION_RECEIVE_HTTP_ACEITAR_ALARME = ACTION_RECEIVE_HTTP + "_ACEITAR_ALARME";

    public static final String ACTION_SEND_HTTP_ACEITAR_ALARME = ACTION_SEND_HTTP + "_ACEITAR_ALARME";

    public static final String ACTION_RECEIVE_HTTP_IGNORAR_ALARME = ACTION_RECEIVE_HTTP + "_IGNORAR_ALARME";

    public static final String ACTION_SEND_HTTP_IGNORAR_ALARME = ACTION_SEND_HTTP + "_IGNORAR_ALARME";

    public static final String ACTION_SEND_HTTP_BYPASS = ACTION_SEND_HTTP + "_BYPASS";

    public static final String ACTION_RECEIVE_HTTP_BYPASS = ACTION_RECEIVE_HTTP + "_BYPASS";

    public static final String ACTION_SEND_HTTP_INSPECAO = ACTION_SEND_HTTP + "_INSPECAO";

    public static final String ACTION_RECEIVE_HTTP_INSPECAO = ACTION_RECEIVE_HTTP + "_INSPECAO";

    public static final String ACTION_RECEIVE_HTTP_AJUSTAR_NOTIFICACAO = ACTION_RECEIVE_HTTP + "_AJUSTAR_NOTIFICACAO";

    public static final String ACTION_SEND_HTTP_AJUSTAR_NOTIFICACAO = ACTION_SEND_HTTP + "_AJUSTAR_NOTIFICACAO";

    public static final String ACTION_RECEIVE_HTTP_VALIDAR_SENHA = ACTION_RECEIVE_HTTP + "_VALIDAR_SENHA";

    public static final String ACTION_SEND_HTTP_VALIDAR_SENHA = ACTION_SEND_HTTP + "_VALIDAR_SENHA";

    public static final String ACTION_RECEIVE_HTTP_TROCAR_SENHA = ACTION_RECEIVE_HTTP + "_TROCAR_SENHA";

    public static final String ACTION_SEND_HTTP_TROCAR_SENHA = ACTION_SEND_HTTP + "_TROCAR_SENHA";

    public static final String ACTION_RECEIVE_HTTP_GERAR_OS = ACTION_RECEIVE_HTTP + "_GERAR_OS";

    public static final String ACTION_SEND_HTTP_GERAR_OS = ACTION_SEND_HTTP + "_GERAR_OS";

    public static final String ACTION_RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO = ACTION_RECEIVE_HTTP + "_ATUALIZA_LOCALIZACAO_PANICO";

    public static final String ACTION_SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO = ACTION_SEND_HTTP + "_ATUALIZA_LOCALIZACAO_PANICO";

    public static final String ACTION_RECEIVE_HTTP_CONSULTAR_VERSAO_APP = ACTION_RECEIVE_HTTP + "_CONSULTAR_VERSAO_APP";

    public static final String ACTION_SEND_HTTP_CONSULTAR_VERSAO_APP = ACTION_SEND_HTTP + "_CONSULTAR_VERSAO_APP";

    public static final String ACTION_SEND_HTTP_ENTRADA_ASSISTIDA = ACTION_SEND_HTTP + "_ENTRADA_ASSISTIDA";

    public static final String ACTION_RECEIVE_HTTP_ENTRADA_ASSISTIDA = ACTION_RECEIVE_HTTP + "_ENTRADA_ASSISTIDA";

    public static final String ACTION_SEND_HTTP_COMERCIAL = ACTION_SEND_HTTP + "_COMERCIAL";

    public static final String ACTION_RECEIVE_HTTP_COMERCIAL = ACTION_RECEIVE_HTTP + "_COMERCIAL";

    public static final String ACTION_SEND_HTTP_ENTRADA_SEGURA = ACTION_SEND_HTTP + "_ENTRADA_SEGURA";

    /**
     * Not part of the RECEIVE_HTTP family. Its text is PACKAGE_NAME +
     * ".action.ACTION_RECEIVE_PUSH", which repeats ACTION_ inside the action string, so senders
     * and receivers should use this constant rather than retype the name.
     */
    public static final String ACTION_RECEIVE_PUSH = PACKAGE_NAME + ".action.ACTION_RECEIVE_PUSH";

    /**
     * _ENTRADA_NAOSEGURA, declared below, is a separate suffix and not a variant matched by
     * prefix, so receivers for this action do not get it.
     */
    public static final String ACTION_RECEIVE_HTTP_ENTRADA_SEGURA = ACTION_RECEIVE_HTTP + "_ENTRADA_SEGURA";

    public static final String ACTION_RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = ACTION_RECEIVE_HTTP + "_GET_ULTIMA_LOCALIZACAO_PANICO";

    public static final String ACTION_SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = ACTION_SEND_HTTP + "_GET_ULTIMA_LOCALIZACAO_PANICO";

    /**
     * Rooted at PACKAGE_NAME like ACTION_RECEIVE_GPS_POSITION below, but neither one belongs to
     * the HTTP families.
     */
    public static final String ACTION_GET_GPS_POSITION = PACKAGE_NAME + ".action.GET_GPS_POSITION";

    /**
     * The action text ends in RECEIVE_GPS_HTTP, not RECEIVE_GPS_POSITION, so an action typed by
     * hand from the field name would not match.
     */
    public static final String ACTION_RECEIVE_GPS_POSITION = PACKAGE_NAME + ".action.RECEIVE_GPS_HTTP";

    public static final String ACTION_RECEIVE_HTTP_ENTRADA_NAOSEGURA = ACTION_RECEIVE_HTTP + "_ENTRADA_NAOSEGURA";

    public static final String ACTION_SEND_HTTP_ENTRADA_NAOSEGURA = ACTION_SEND_HTTP + "_ENTRADA_NAOSEGURA";

    public static final String ACTION_RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO = ACTION_RECEIVE_HTTP + "_AUTOMACAO_ARMADO_DESARMADO";

    /**
     * Uses a literal prefix instead of PACKAGE_NAME, so it stays fixed if PACKAGE_NAME changes.
     * Android keeps a created notification channel under its ID, so changing this string creates a
     * new channel instead of renaming the existing one.
     */
    public static final String ANDROID_CHANNEL_ID = "br.com.tallevel.somaseg.BACKGROUND";

    /**
     * Label paired with ANDROID_CHANNEL_ID. Android shows this text to the user in notification
     * settings, while the channel is identified by the ID.
     */
    public static final String ANDROID_CHANNEL_NAME = "Atualizar informações em segundo plano";

    /**
     * Like ACTION_RECEIVE_PUSH, its text repeats ACTION_: PACKAGE_NAME +
     * ".action.ACTION_READ_ARMADO_DESARMADO". It is a different string from both HTTP
     * ARMADO_DESARMADO actions, so receivers for those do not get it.
     */
    public static final String ACTION_READ_ARMADO_DESARMADO = PACKAGE_NAME + ".action.ACTION_READ_ARMADO_DESARMADO";
}
