package ru.solnenex.klee.widgets

/**
 * Состояние виджетов; хранится в префсе по имени.
 */
enum class WidgetState {
    /** Есть что показать. */
    READY,

    /** Нет входа — виджет просит войти. */
    NEED_LOGIN,

    /** Нет доступа — виджет показывает форму подписки. */
    NEED_SUBSCRIPTION,
}
