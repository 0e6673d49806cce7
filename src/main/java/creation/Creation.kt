/*
 * A request object and the three stages its creation goes through.
 */
package creation

enum class CreationState { PENDING, CREATING, CREATED }

/** A request to create something; RequestHelper tracks its CreationState. */
class CreationRequest
