package supportedos

/**
 * Marks a drive that the MultiOS jobs can write to.
 */
interface SupportedDrive
