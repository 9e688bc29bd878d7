/*
 * Steps provider that picks a foreground or background collector once, at construction, from the
 * user session's foreground flag. start and stop drive that collector and track active, while sync
 * and setEnabled start it again only outside foreground mode.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.android.consts.Consts.SyncSource;

public final class StepsDataProvider extends SettableDataProvider {
    private BaseCollector collector;
    public StepsDataProvider(Context context) {
        super(DataProvider.DataType.STEPS);

        this.context = context;

        if (UserSession.getInstance(context).isAsForeground()) {
            BackgroundStepsCollector.unregisterStepListener(this.context);
            this.collector = new ForegroundStepsCollector(this.context);
        } else {
            this.collector = new BackgroundStepsCollector(this.context);
        }
    }

    @Override
    public final int sync(final boolean userInitiated, final SyncSource syncSource) {
        // A sync that the user did not start does nothing, since setEnabled acts only on true.
        setEnabled(userInitiated);
        return 0;
    }

    @Override
    public final void start() {
        this.active = this.collector.start2();
    }

    @Override
    public final void stop() {
        this.collector.stop2();
        this.active = false;
    }

    @Override
    public final boolean isActive() {
        return super.isActive();
    }

    @Override
    public final void setEnabled(boolean enable) {
        // Only the background collector is started on demand
        if (enable && !UserSession.getInstance(this.context).isAsForeground()) {
            this.collector.start2();
        }
    }
}
