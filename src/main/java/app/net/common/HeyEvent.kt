package app.net.common

enum class HeyEvent {
    CONNECT_END
}
