package app.elravia.elravia.ui.settings

// строка выбора в списках StreamSheets
class StreamOption(
    val title: String,
    val desc: String = "",
    val badge: String = "",
    val pill: String = title,
)
