/*
 * Checked failure that EventModule.init and start declare when a module cannot initialize.
 */
package brilato.event;

public class InitializationException extends Exception {
}
