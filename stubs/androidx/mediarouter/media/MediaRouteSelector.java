/*
 * Stand-in for androidx.mediarouter.media.MediaRouteSelector (androidx.mediarouter, not served), with its Builder.
 * Holds the control categories a MediaRouter callback is registered for.
 */
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
  private final List<String> categories;

  private MediaRouteSelector(List<String> categories) {
    this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
  }

  public List<String> getControlCategories() {
    return categories;
  }

  /** MediaRouteSelector.matchesControlFilters: true when the route supports one of the categories. */
  boolean matches(MediaRouter.RouteInfo route) {
    for (String category : categories) {
      if (route.supportsControlCategory(category)) return true;
    }
    return false;
  }

  public static final class Builder {
    private final List<String> categories = new ArrayList<>();

    public Builder addControlCategory(String category) {
      if (category == null) throw new IllegalArgumentException("category must not be null");
      if (!categories.contains(category)) categories.add(category);
      return this;
    }

    public MediaRouteSelector build() {
      return new MediaRouteSelector(categories);
    }
  }
}
