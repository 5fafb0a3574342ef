/*
 * Type for objects that receive parsed channels; it declares no methods.
 */
package app.loader;

public interface ChannelSink {

}
