/*
 * Exposes the built path of the engine's fe/images/0.gif image as a constant.
 */
package de.obvetec.forms.render.html;

import de.obvetec.j2ee.filter.ResourceFilter;

public class Resources
{
    
    public final static String IMAGE_0 = ResourceFilter.buildPath("fe/images/0.gif");

}
