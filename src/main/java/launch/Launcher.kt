package launch

import processing.Registry

/** Starts and stops work through [registry]. */
class Launcher(val registry: Registry)
