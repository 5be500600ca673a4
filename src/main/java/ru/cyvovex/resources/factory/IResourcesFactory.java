/*
 * Maps a ResourceModel to a URL string and a Path, and supplies the DirProvider that
 * ResourceMapper uses.
 */
package ru.cyvovex.resources.factory;

import java.nio.file.Path;

import ru.cyvovex.resources.model.ResourceModel;
import ru.cyvovex.resources.provider.DirProvider;

public interface IResourcesFactory {

    String prepareUrl(ResourceModel model);

    Path preparePath(ResourceModel model);

    DirProvider getDirProvider();

}
