/*
 * Exception subclass that carries only a message and no cause.
 */
package cn.welmezo.ainotes

class NoteException(message: String) : Exception(message)
