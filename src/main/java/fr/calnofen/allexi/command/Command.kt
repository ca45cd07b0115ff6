package fr.calnofen.allexi.command

/**
 * A command queued to a worker thread, with what it needs (null when nothing).
 */
class Command(val type: CommandType, val data: Any?)
