/*
 * The payload of an initialization request.
 */
package proto

class InitializationRequestPayload
