package welroren.secsignersigg;

import java.awt.image.RenderedImage;

/**
 * Source of rendered pages that also owns annotations, with settable resolution.
 */
interface MultiPageImageSource extends AnnotationOwner {

    void setResolution( int inResolution );

    int getPageCount();

    RenderedImage getPage( int inPageIndex );
}
