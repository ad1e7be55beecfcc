// Stand-in for GeckoLib's DataTickets: keys of per-frame render data.
package software.bernie.geckolib.constant;

import software.bernie.geckolib.model.data.EntityModelData;

public final class DataTickets {
    public record DataTicket<D>(String id, Class<? extends D> type) {}

    public static final DataTicket<EntityModelData> ENTITY_MODEL_DATA = new DataTicket<>("entity_model_data", EntityModelData.class);

    private DataTickets() {}
}
