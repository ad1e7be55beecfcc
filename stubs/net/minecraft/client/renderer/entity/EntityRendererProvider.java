// Stand-in for Minecraft's EntityRendererProvider.
package net.minecraft.client.renderer.entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer is made with: the dispatcher and the font. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final net.minecraft.client.gui.Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, net.minecraft.client.gui.Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

        public net.minecraft.client.gui.Font getFont() { return font; }

        /**
         * Unlike Minecraft, where the context is handed these from the game, each context here
         * makes its own fresh model set, item-in-hand renderer and model manager.
         */
        private final net.minecraft.client.model.geom.EntityModelSet modelSet = new net.minecraft.client.model.geom.EntityModelSet();
        private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer = new net.minecraft.client.renderer.ItemInHandRenderer();
        private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

        public net.minecraft.client.model.geom.EntityModelSet getModelSet() { return modelSet; }

        public net.minecraft.client.renderer.ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }

        public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }

        public net.minecraft.client.model.geom.ModelPart bakeLayer(net.minecraft.client.model.geom.ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }
    }
}
