package tv.simple.model;

import java.io.Serializable;

/**
 * Base class of the viewModel classes this app uses
 */
public class Model implements Serializable {
}
