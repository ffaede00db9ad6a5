// Stand-in for the MAF container's feature life cycle listener interface.
package oracle.adfmf.feature;

public interface LifeCycleListener {
    void activate();

    void deactivate();
}
