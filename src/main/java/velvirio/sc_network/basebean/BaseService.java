/*
 * Empty interface that declares no methods or constants.
 */
package velvirio.sc_network.basebean;

public interface BaseService {

}
