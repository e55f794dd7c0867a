package filesystem

/**
 * The outcome of a file or drive job: its status, a message for the user when it failed, and the
 * data it produced.
 */
class PickResult<T>(
    val status: FileSystem.Status,
    var message: String? = null,
    val data: T? = null
)
