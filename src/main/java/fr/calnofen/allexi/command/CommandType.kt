package fr.calnofen.allexi.command

/**
 * What a command asks a worker thread (RadarThread, CheckCommingTripsStateThread) to do.
 */
enum class CommandType {
    /** End the thread's loop. */
    CtShutdown,
    /** A radar round now; the command's data is the RadarMessage. */
    CtRadar,
    /** A check of the coming trips now. */
    CtCheckTrips
}
