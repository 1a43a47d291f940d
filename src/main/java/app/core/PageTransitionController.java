/*
 * Keeps a three-slot window of PageController objects (previous, current, next) over pages from a
 * PageProvider, each bound to a view of one DirectionalLayout. The constructor only creates the
 * current page; the first show prepares and starts it, then builds and prepares both neighbours.
 * navigate shifts the window one step: it notifies the listener, releases the page leaving the
 * window, pauses the old current page, swaps references, moves the layout, starts the new current
 * page and builds only the neighbour in the direction of travel. canNavigate reports whether that
 * neighbour exists.
 */
package app.core;

import android.content.Context;

import androidx.annotation.MainThread;

import com.snapchat.kit.sdk.playback.core.ui.DirectionalLayout;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PageTransitionController implements PageNavigator
{
    private final DisplayConfig displayConfig;
    private final PageProvider pageProvider;
    private final PageListener listener;
    private final PageResources resources;
    private final ErrorListener clock;
    private DirectionalLayout layout;

    /**
     * Neighbour slots are null until show builds them or when the provider has no page in that
     * direction; currentPage is set here and only ever replaced by a non-null neighbour.
     */
    private PageController previousPage;
    private PageController currentPage;
    private PageController nextPage;

    static {   new Companion(null);   }

    public PageTransitionController(Context context, DisplayConfig displayConfig, PageProvider pageProvider, PageListener listener, PageResources resources, ErrorListener clock)
    {
        this.displayConfig = displayConfig;
        this.pageProvider = pageProvider;
        this.listener = listener;
        this.resources = resources;
        this.clock = clock;
        this.layout = new DirectionalLayout(context, null, 0, 6, null);
        // The first page is only constructed here; preparing and starting wait for show.
        this.currentPage = new PageController(this.displayConfig, this.layout.getCurrentView(), this.pageProvider.getFirstPage(), this.resources, this.clock);
    }

    public final PageController getNextPage()
    {
        return this.nextPage;
    }

    public final PageController getPreviousPage()
    {
        return this.previousPage;
    }

    public final DirectionalLayout getLayout()
    {
        return this.layout;
    }

    @MainThread
    public final void navigate(NavigationDirection navigationAction, PageChangeReason reason, long now)
    {
        switch (navigationAction)
        {
            case NEXT:
            {
                PageController nextPage;
                nextPage = this.nextPage;
                // With no next page (before the first show, or at the end of the sequence)
                // navigation is a no-op.
                if (nextPage != null)
                {
                    // The listener is called before any state changes, so it still receives the
                    // old current page.
                    this.listener.onPageChanging(this.currentPage.getPage(), nextPage.getPage(), reason, navigationAction, nextPage.getPageState(), now);

                    PageController previousPage = this.previousPage;
                    if (previousPage != null)
                    {
                        // With pages 1,2,3,4 and current 2: page 1 is released, previous becomes
                        // 2, current 3, and page 4 is built and prepared as next.
                        previousPage.release();
                    }
                    // Must run before the swap because hidePage pauses and reports whatever
                    // currentPage refers to.
                    this.hidePage(reason);
                    this.previousPage = this.currentPage;
                    this.currentPage = nextPage;
                    this.layout.a();
                    this.showPage(reason);
                    // Only the next slot is rebuilt; the previous slot reuses the old current
                    // page, which is already prepared.
                    this.prepareNextPage(this.currentPage);
                }
                break;
            }
            case PREVIOUS:
            {
                PageController previousPage;
                previousPage = this.previousPage;
                if (previousPage != null)
                {
                    this.listener.onPageChanging(this.currentPage.getPage(), previousPage.getPage(), reason, navigationAction, previousPage.getPageState(), now);

                    PageController nextPage = this.nextPage;
                    if (nextPage != null)
                    {
                        // Mirror of NEXT: the next page leaves the window and is released, the old
                        // current page becomes next, and only a new previous page is built.
                        nextPage.release();
                    }
                    this.hidePage(reason);
                    this.nextPage = this.currentPage;
                    this.currentPage = previousPage;
                    this.layout.b();
                    this.showPage(reason);
                    this.preparePreviousPage(this.currentPage);
                }
                break;
            }
        }
    }

    @MainThread
    public final void prepareNextPage(PageController controller)
    {
        // Cleared first so that when the provider returns null the slot stays empty and
        // canNavigate(NEXT) returns false.
        this.nextPage = null;
        AdSpec pageModel = this.pageProvider.getPageInDirection(controller.getPage(), NavigationDirection.NEXT);
        if (pageModel != null)
        {
            // Bound to the layout's next view; it is prepared but not started until navigation
            // makes it current.
            this.nextPage = new PageController(this.displayConfig, this.layout.getNextView(), pageModel, this.resources, this.clock);
        }
        PageController nextPage = this.nextPage;
        if (nextPage != null)
        {
            nextPage.prepare();
        }
    }

    @MainThread
    public final void preparePreviousPage(PageController controller)
    {
        // Same pattern as prepareNextPage, using the layout's previous view.
        this.previousPage = null;
        AdSpec pageModel = this.pageProvider.getPageInDirection(controller.getPage(), NavigationDirection.PREVIOUS);
        if (pageModel != null)
        {
            this.previousPage = new PageController(this.displayConfig, this.layout.getPreviousView(), pageModel, this.resources, this.clock);
        }
        PageController previousPage = this.previousPage;
        if (previousPage != null)
        {
            previousPage.prepare();
        }
    }

    @MainThread
    public final void onHide(PageChangeReason reason)
    {
        hidePage(reason);
    }

    @MainThread
    public final void release()
    {
        // currentPage is always present; neighbours are released only when their slots are set.
        this.currentPage.release();
        PageController previousPage = this.previousPage;
        if (previousPage != null)
        {
            previousPage.release();
        }
        PageController nextPageController = this.nextPage;
        if (nextPageController != null)
        {
            nextPageController.release();
        }
    }

    @MainThread
    public final void show(PageChangeReason reason)
    {
        // A prepared current page means show already ran once, so the page is only resumed and the
        // neighbours are kept.
        if (this.currentPage.isPrepared())
        {
            showPage(reason);
        }
        else
        {
            // First showing: prepare the current page and its neighbours.
            this.currentPage.prepare();
            this.showPage(reason);
            this.prepareNextPage(this.currentPage);
            this.preparePreviousPage(this.currentPage);
        }
    }

    @Override
    public boolean canNavigate(NavigationDirection navigationAction)
    {
        switch (navigationAction)
        {
            case NEXT:
                if (this.nextPage != null)
                    return true;
                break;
            case PREVIOUS:
                if (this.previousPage != null)
                    return true;
                break;
            // Any value other than NEXT or PREVIOUS throws here, while navigate simply ignores it.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return false;
    }

    @MainThread
    private void hidePage(PageChangeReason reason)
    {
        // Pauses before the hidden callback; showPage uses the reverse order, reporting visibility
        // before starting.
        this.currentPage.pause();
        this.listener.onPageHidden(this.currentPage.getPage(), reason, this.currentPage.getPageState());
    }

    @MainThread
    private void showPage(PageChangeReason reason)
    {
        this.listener.onPageVisible(this.currentPage.getPage(), reason, this.currentPage.getPageState());
        this.currentPage.start();
    }

    /**
     * Has no members; the static initializer only creates one instance.
     */
    public static final class Companion
    {
        private Companion() { }

        public Companion(DefaultConstructorMarker constructorMarker)
        {
            this();
        }
    }
}
