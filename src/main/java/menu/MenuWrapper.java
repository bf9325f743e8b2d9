/*
 * Wraps objects of types u.b and u.c_2 in MenuItemWrapper and SubMenuWrapper, keeping one wrapper
 * per object in a cache so that repeated calls return the same wrapper instance. Any other item or
 * submenu passes through unchanged.
 */
package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

public abstract class MenuWrapper {
  public final Context context;

  public k.h_2<u.b, MenuItem> menuItemCache;

  public k.h_2<u.c_2, SubMenu> subMenuCache;

  public MenuWrapper(Context context) {
    this.context = context;
  }

  public final MenuItem wrapMenuItem(MenuItem menuItem) {
    if (menuItem instanceof u.b) {
      u.b internalMenuItem = (u.b) menuItem;
      // The cache is created on first use, so it stays null until an object of this type arrives.
      if (menuItemCache == null) {
        menuItemCache = new k.h_2<>();
      }

      MenuItem cachedMenuItem = menuItemCache.getOrDefault(menuItem, null);
      // On a cache miss, a wrapper bound to context is built and stored under the object.
      if (cachedMenuItem == null) {
        cachedMenuItem = new MenuItemWrapper(context, internalMenuItem);
        menuItemCache.put(internalMenuItem, cachedMenuItem);
      }
      return cachedMenuItem;
    }
    
    // Other items are returned unchanged
    return menuItem;
  }

  public final SubMenu wrapSubMenu(SubMenu subMenu) {
    if (subMenu instanceof u.c_2) {
      u.c_2 internalSubMenu = (u.c_2) subMenu;
      if (subMenuCache == null) {
        subMenuCache = new k.h_2<>();
      }

      SubMenu cachedSubMenu = subMenuCache.getOrDefault(internalSubMenu, null);
      if (cachedSubMenu == null) {
        cachedSubMenu = new SubMenuWrapper(context, internalSubMenu);
        subMenuCache.put(internalSubMenu, cachedSubMenu);
      }
      return cachedSubMenu;
    }
    
    // Other submenus are returned unchanged
    return subMenu;
  }
}
