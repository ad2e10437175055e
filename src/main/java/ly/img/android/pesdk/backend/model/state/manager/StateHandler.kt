package ly.img.android.pesdk.backend.model.state.manager

/**
 * Holds one shared instance of each state model class, made on first ask.
 */
class StateHandler {
    private val models = HashMap<Class<*>, Any>()

    /**
     * Each class needs an accessible no-argument constructor.
     */
    fun <T : Any> getStateModel(type: Class<T>): T =
            type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
}
