/*
 * Maps UI and retry state to one status line. Checks run in order, so a missing network outranks
 * everything and a connected UI outranks any retry state.
 */
package ru.weldaza.client;

final class ConnectionNotice {
    private ConnectionNotice() {}
    static String text(String ui, String retryState, String displayName, boolean networkAvailable, boolean selectingNext) {
        if (!networkAvailable) return "Ждём подключения к интернету";
        if ("connected".equals(ui)) return "Подключено · " + displayName;
        if ("reconnecting".equals(retryState)) return "Переподключаемся · " + displayName;
        if ("waiting".equals(ui) || "candidate".equals(retryState)) return (selectingNext ? "Пробуем другой сервер · " : "Переподключаемся · ") + displayName;
        if ("verifying".equals(retryState)) return "Проверяем соединение · " + displayName;
        // Reached for every other combination, including null states.
        return (selectingNext ? "Подбираем сервер · " : "Подключаемся · ") + displayName;
    }
}
