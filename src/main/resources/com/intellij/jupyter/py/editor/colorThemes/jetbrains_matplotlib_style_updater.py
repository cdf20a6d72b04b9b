def _apply_matplotlib_style(style_name, styles_configs):
    try:
        import matplotlib
    except ImportError:
        return
    matplotlib.rcdefaults()
    matplotlib.rcParams.update(styles_configs.get(style_name, {}))


try:
    _apply_matplotlib_style({{STYLE_NAME}}, {{MATPLOTLIB_STYLES_CONFIGS}})
finally:
    del _apply_matplotlib_style
