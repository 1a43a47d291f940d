/*
 * Declares a builder with an enabled setter and a category getter, plus a nested implementation
 * that only checks that the name is non-null, always returns EmptyCategory.INSTANCE as its
 * category and returns itself from setEnabled without storing the flag.
 */
package app.core;

import javax.annotation.Nullable;

public abstract class ConfigBuilder
{

    public abstract ConfigBuilder setEnabled(boolean z);

    public abstract Category getCategory();

    static final class AutoValue_Config extends ConfigBuilder
    {
        private AutoValue_Config(String name)
        {
            ArgChecks.checkNotNull(name, "name");
        }

        static AutoValue_Config create(String name, @Nullable Category category)
        {
            return new AutoValue_Config(name);
        }

        @Override
        public Category getCategory()
        {
            return EmptyCategory.INSTANCE;
        }

        @Override
        public ConfigBuilder setEnabled(boolean z)
        {
            return this;
        }


    }
}
